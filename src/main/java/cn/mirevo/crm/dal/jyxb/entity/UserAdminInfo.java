/*
 * Maps user_admin_info, one back-office administrator with a name, a mobile and the id of a
 * department.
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
 * 后台管理员
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("user_admin_info")
public class UserAdminInfo {

    /**
     * The database generates this key; UserRoleRela.userId refers to administrators by this id.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 姓名
     */
    private String name;

    /**
     * The mobile is kept as a String, not a number.
     */
    private String mobile;

    /**
     * 部门id
     */
    @Column(name = "department_id")
    private Long departmentId;
}
