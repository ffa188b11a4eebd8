/*
 * Groups a customer number with a product line id and number, a user id and a leads id. Lombok
 * adds accessors, a no-arg constructor and an all-fields constructor that takes the fields in
 * declared order.
 */
package cn.mirevo.crm.common.dto.customer;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CustomerCenterDto {

    /**
     * 客户编号
     */
    private String customerNum;

    /**
     *   产品线id
     */
    private Long productLineId;

    /**
     *   产品线编号
     */
    private String productLineNum;

    /**
     *   用户 id
     */
    private Long userId;

    /**
     * 线索Id
     */
    private Long leadsId;

}
