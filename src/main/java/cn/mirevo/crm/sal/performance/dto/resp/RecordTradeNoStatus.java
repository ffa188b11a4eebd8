/*
 * Refund application status, stored by Spring Data MongoDB in the record_trade_no_status
 * collection; Lombok supplies the builder, accessors and the no-arg and all-args constructors.
 */
package cn.mirevo.crm.sal.performance.dto.resp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 退款申请状态实体
 **/
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Document(collection = "record_trade_no_status")
@Data
public class RecordTradeNoStatus {

    private String tradeNo;

    private Integer status;

    private Long refundId;

    private Long gmtCreate;

    private Long gmtModify;

    //0 表示后台发起的退款，1表示讲师点击的核销 2表示财务点击的已退款 3表示重新审核 4表示冲销 5表示退款 6表示恢复
    private Integer handleType;

    private String cashOperator;

    private Long cashUserId;

    /**
     * Held as a whole-number Long, unlike the Double amount kept in the refund set-amount record.
     */
    private Long refundAmount;

}
