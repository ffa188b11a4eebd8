/*
 * Pairs a customer count with an order count.
 */
package cn.mirevo.crm.dal.dto;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Lombok derives equals, hashCode and toString from both ints. The all-args constructor takes
 * customerCount then orderCount, so new CustomerAndOrderStatic(3, 5) holds 3 customers and 5
 * orders, while the no-args constructor leaves both at 0.
 */
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CustomerAndOrderStatic {

    private int customerCount;

    private int orderCount;

    public int getCustomerCount() {
        return customerCount;
    }

    public int getOrderCount() {
        return orderCount;
    }

    public void setCustomerCount(int customerCount) {
        this.customerCount = customerCount;
    }

    public void setOrderCount(int orderCount) {
        this.orderCount = orderCount;
    }
}
