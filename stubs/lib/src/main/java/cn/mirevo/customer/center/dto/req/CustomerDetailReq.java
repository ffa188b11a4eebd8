/** Stand-in for the maker's customer center (cn.mirevo.customer.center): request to save the details of a customer; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Date;

/**
 * 保存客户资料
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CustomerDetailReq extends BaseReq {

    private static final long serialVersionUID = 1L;

    /** 产品线编号 */
    private String productLineId;

    /** 姓名 */
    private String name;

    /** 性别 */
    private Integer gender;

    /** 地区id */
    private String area;

    /** 渠道编号 */
    private String channelId;

    /** 创建时间 */
    private Date createTime;
}
