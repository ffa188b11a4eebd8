/*
 * MongoDB document in refund_set_amount_record that ties an amount to a refund id and trade
 * number, with a status code giving the outcome.
 */
package cn.mirevo.crm.sal.performance.dto.resp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.mongodb.core.mapping.Document;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Document(collection = "refund_set_amount_record")
@Data
public class RefundSetAmountRecord {

    private Long refundId;

    private String tradeNo;

    /**
     * Stored as a Double; Lombok derives getAmout and setAmout from this name, and Spring Data
     * uses it as the document key.
     */
    private Double amout;

    private Long gmtCreate;

    /**
     * 0、自动核销成功
     * 1、已退款
     * 2、部分退款
     * 3、没有standard_fee
     * 4、没有发现钱流向了谁
     * 5、老数据，无法找到目标值和离职员工无法匹配
     */
    private Integer status;

    private String createPerson;


}
