/** Stand-in for the maker's customer center (cn.mirevo.customer.center): one binding in a batch binding request; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 批量设置绑定中的一条
 */
@Data
public class CustomerBindReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 客户编号 */
    private String customerNum;

    /** 产品线编号 */
    private String productLineId;

    /** 绑定成员id */
    private Long userId;

    /** 是否解绑: 0 绑定, 1 解绑 */
    private Integer isDeleted;

    /** 解绑时间 */
    private Date deleteTime;
}
