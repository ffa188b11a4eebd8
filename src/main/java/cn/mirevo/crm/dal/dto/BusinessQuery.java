package cn.mirevo.crm.dal.dto;

import java.util.List;

import lombok.Data;

/**
 * 业务字段搜索条件
 */
@Data
public class BusinessQuery {

    /**
     * 字段名(p1~p20)
     */
    private String fieldName;

    /**
     * 操作符 @ExpressionOp
     */
    private Integer op;

    /**
     * 值
     */
    private String value;

    /**
     * 多个值
     */
    private List<String> values;
}
