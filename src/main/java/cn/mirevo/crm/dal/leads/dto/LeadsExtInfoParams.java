/*
 * Holds optional filter bounds for querying leads by order count, paid amount, follow-up count and
 * lead ids; Lombok @Data generates accessors, equals, hashCode and toString, and boxed types let
 * any bound stay null.
 */
package cn.mirevo.crm.dal.leads.dto;

import java.io.Serializable;
import java.util.Collection;

import lombok.Data;

@Data
public class LeadsExtInfoParams implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across compatible class
     * changes.
     */
    private static final long serialVersionUID = -6967580317978873566L;

    /**
     * 下单数起始值
     */
    private Integer orderStartCount;
    /**
     * 下单数结束值
     */
    private Integer orderEndCount;

    /**
     * 支付总金额>=该值
     */
    private Long paidAmountStart;
    /**
     * 支付总金额<=该值
     */
    private Long paidAmountEnd;

    /**
     * 线索id
     */
    private Collection<Long> leadsIds;

    /**
     * 跟进数 >=
     */
    private Integer followCountStart;
    /**
     * 跟进数 <=
     */
    private Integer followCountEnd;
}
