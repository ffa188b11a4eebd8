/*
 * Describes one lead field as a template header column: its display name, backing field name,
 * required flag, value type code, basic-versus-business group and display order, with no logic of
 * its own.
 */
package cn.mirevo.crm.common.service.dto.req;

import java.io.Serializable;

import lombok.Data;

/**
 * 线索字段（模板表头）
 */
@Data
public class CrmLeadsConfBaseResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 名称
     */
    private String name;

    /**
     * 对应字段名
     */
    private String fieldName;

    /**
     * 是否必填：0=false,1=true
     */
    private Integer isRequired;

    /**
     * 字段类型：0=字符串,1=整数型，2=浮点型，3=日期，4=单选文本，5=多选文本
     */
    private Integer type;

    /**
     * 字段类型：0基础信息；1，业务字段
     */
    private Integer configType;

    /**
     * 显示顺序
     */
    private Integer seq;
}
