/** Stand-in for the maker's customer center (cn.mirevo.customer.center): common part of its requests; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 客户中心请求的公共参数
 */
@Data
public class BaseReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 商户id */
    private Long bizId;

    /** 调用来源, 如 crm */
    private String source;

    /** 客户编号 */
    private String customerNum;
}
