package cn.mirevo.crm.sal.conf.service.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

/**
 * 可搜索的线索字段
 */
@Data
@EqualsAndHashCode
@ToString
public class SearchableResp implements Serializable {

    /**
     * 字段显示名
     */
    private String name;

    /**
     * 字段名
     */
    private String fieldName;

    /**
     * 字段类型，见 LeadsConfigDataType
     */
    private Integer type;

    /**
     * 单选/多选字段的选项
     */
    private List<String> options;
}
