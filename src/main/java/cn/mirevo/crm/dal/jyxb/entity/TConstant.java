/*
 * Maps t_constant, a lookup table in which each row pairs a type string with a display name, to a
 * Lombok data object.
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
 * 常量表（老师来源等）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("t_constant")
public class TConstant {

    /**
     * The database generates this key on insert, so leave it null when building a new row.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    /**
     * 类型
     */
    private String type;

    /**
     * 名称
     */
    private String name;
}
