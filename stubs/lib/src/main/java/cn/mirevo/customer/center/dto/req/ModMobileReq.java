/** Stand-in for the maker's customer center (cn.mirevo.customer.center): request to change the mobiles and base info of a customer; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 修改客户手机号及资料
 */
@Data
public class ModMobileReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 商户id */
    private Long bizId;

    /** 客户编号 */
    private String customerNum;

    /** 手机号1(主) */
    private String mobile1;

    /** 手机号2 */
    private String mobile2;

    /** 姓名 */
    private String name;

    /** 性别 */
    private Integer gender;

    /** 地区id */
    private String area;

    /** 渠道编号 */
    private String channelId;

    /** 操作模块, 见 ModuleType */
    private String moduleType;
}
