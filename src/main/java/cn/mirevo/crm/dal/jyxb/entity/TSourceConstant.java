/*
 * Maps t_source_constant, a type/name lookup that has the same shape as TConstant but lives in its
 * own table, so the two are queried separately.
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
 * 来源常量表（学生来源）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("t_source_constant")
public class TSourceConstant {

    /**
     * This Integer key is generated by the database on insert.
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
