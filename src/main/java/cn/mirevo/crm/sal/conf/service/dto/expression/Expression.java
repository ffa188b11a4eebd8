package cn.mirevo.crm.sal.conf.service.dto.expression;

import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.customer.center.dto.resp.CustomerOrderSimpleInfoResp;

import java.util.Collection;

/**
 * 分配/清洗规则的条件表达式：在 {@link cn.mirevo.crm.common.dto.expression.Expression} 的基础上，
 * 按线索、线索标签和客户首单求值（先把它们整理成 字段名 -> 值 的上下文，再按上下文求值）。
 */
public interface Expression extends cn.mirevo.crm.common.dto.expression.Expression {

    /**
     * 线索是否满足表达式
     *
     * @param leadsLib  线索
     * @param tagIds    线索的标签id
     * @param orderInfo 客户首单信息，可为空（为空时取线索上的 orderTime / paidAmount / goodsName）
     */
    default boolean interpret(LeadsLib leadsLib, Collection<String> tagIds, CustomerOrderSimpleInfoResp orderInfo) {
        // Builds a fresh context map on every call. Nested expressions such as AndExpression pass
        // that one map down through interpret(Map).
        return interpret(ExpressionContext.build(leadsLib, tagIds, orderInfo));
    }
}
