/*
 * Maps user_admin_role, a role that has only an id and a name; administrators are linked to roles
 * through UserRoleRela, not through a column here.
 */
package cn.mirevo.crm.dal.jyxb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 后台角色
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("user_admin_role")
public class UserAdminRole {

    /**
     * The database generates this key, and UserRoleRela.roleId refers to it.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 角色名称
     */
    private String name;
}
