/*
 * Dictionary entry for one lead field: field name, label, type code, and the field's option
 * strings in details.
 */
package cn.mirevo.crm.common.service.dto.resp;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 线索字段字典
 */
@Data
public class CrmLeadsDictionaryResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 对应字段名
     */
    private String fieldName;

    /**
     * 名称
     */
    private String name;

    /**
     * 字段类型：0=字符串,1=整数型，2=浮点型，3=日期，4=单选文本，5=多选文本
     */
    private Integer type;

    /**
     * 字段选项
     */
    private List<String> details;
}
