/** Stand-in for the maker's customer center (cn.mirevo.customer.center): query of refunded amounts per member; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req.order;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * 按成员统计退款金额
 */
@Data
public class RefundReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 商户id */
    private Long bizId;

    /** 退款时间起 */
    private Date startTime;

    /** 退款时间止 */
    private Date endTime;

    /** 成员id */
    private Set<Long> userIds;
}
