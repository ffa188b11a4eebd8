/*
 * Maps user_role_rela, a link row in which each row ties one administrator id to one role id.
 */
package cn.mirevo.crm.dal.jyxb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import javax.persistence.Column;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 管理员与角色的关系
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("user_role_rela")
public class UserRoleRela {

    /**
     * The database generates this key for the link row itself, and it is unrelated to userId or
     * roleId.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 管理员id
     */
    @Column(name = "user_id")
    private Long userId;

    /**
     * 角色id
     */
    @Column(name = "role_id")
    private Long roleId;
}
