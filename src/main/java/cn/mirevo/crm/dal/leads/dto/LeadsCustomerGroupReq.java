/*
 * Lombok @Data request bean for editing a group, with collection filters for customer types, bound
 * users and bound departments.
 */
package cn.mirevo.crm.dal.leads.dto;

import java.util.Collection;

import lombok.Data;

/**
 * 编辑分组请求值
 *
 *
 */
@Data
public class LeadsCustomerGroupReq {
    /**
     * Boxed, so it stays null until set, unlike the primitive type field, which defaults to 0.
     */
    private Long bizId;

    /**
     * 客户类型
     */
    private Collection<Integer> customerTypes;

    /**
     * 绑定人
     */
    private Collection<Long> bindingUserIds;

    /**
     * 绑定部门
     */
    private Collection<Long> bindingDepartIds;

    // 分组类型
    private int type;

}
