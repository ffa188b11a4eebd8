/*
 * One table-header cell: field name, display name, type code for extension fields, required flag
 * and order, which is the header shape of CrmLeadsConfBaseResp without configType.
 */
package cn.mirevo.crm.common.service.dto.req.global;

import java.io.Serializable;

import lombok.Data;

/**
 * 表头单元
 */
@Data
public class CrmTHeadCelDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 字段名
     */
    private String fieldName;

    /**
     * 名称
     */
    private String name;

    /**
     * 字段类型：针对扩展字段
     */
    private Integer type;

    /**
     * 是否必填
     */
    private Integer isRequired;

    /**
     * 顺序
     */
    private Integer seq;
}
