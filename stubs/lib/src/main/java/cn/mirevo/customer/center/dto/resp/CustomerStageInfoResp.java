/** Stand-in for the maker's customer center (cn.mirevo.customer.center): current stage of a customer; written from how this code uses it. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 客户当前阶段
 */
@Data
public class CustomerStageInfoResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 阶段id */
    private Long stageId;
}
