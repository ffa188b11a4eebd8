/*
 * Serializable response holding a mobile number and the bound user, department and customer
 * service names and IDs; Lombok @Data generates its getters, setters, equals, hashCode and
 * toString.
 */
package cn.mirevo.crm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * @Description 绑定时返回的用户信息
 */
@Data
public class LeadsBindDto implements Serializable {

    public LeadsBindDto() {
    }

    private String mobile;

    /**
     * 绑定用户
     */
    private String bindUser;

    /**
     * 绑定用户ID
     */
    private String bindUserId;

    /**
     * 绑定部门
     */
    private String bindDept;

    /**
     * 绑定部门id
     */
    private Long bindDeptId;

    /**
     * 客服
     */
    private String customerService;

    /**
     * 客服id
     */
    private String customerServiceId;
}
