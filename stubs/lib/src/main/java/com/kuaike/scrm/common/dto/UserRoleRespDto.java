/** Stand-in for the maker's SCRM user role (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.dto;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;

/**
 * 用户当前角色
 */
@Data
public class UserRoleRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long roleId;

    private String roleName;

    /** 管辖的部门id */
    private Set<Long> manageNodeIds;
}
