/*
 * Maps user_department_info, a department that points at its parent through parentId, so walking
 * parentId upward forms a tree of departments.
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
 * 后台部门
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("user_department_info")
public class UserDepartmentInfo {

    /**
     * The database generates this key, and the parentId of each child department holds this value.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 部门名称
     */
    private String name;

    /**
     * 上级部门id
     */
    @Column(name = "parent_id")
    private Long parentId;
}
