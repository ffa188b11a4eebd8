/*
 * Turns one business-field filter into an SQL condition that starts with "AND ", written against a
 * caller-given table alias. The field name and alias are first checked against fixed patterns. The
 * field's data type is then read from the business's leads config rows, and the operator picks the
 * SQL shape: null checks, scalar comparisons, or contains-any, contains-all and not-contain.
 * Values become escaped, quoted literals, and numbers are normalised through BigDecimal.
 * Multi-select fields are matched through EXISTS subqueries on leads_business_extension filtered
 * by fkType.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.dto.conf.LeadsConfigDataType;
import cn.mirevo.crm.common.enums.ExpressionOp;
import cn.mirevo.crm.dal.config.entity.LeadsConfig;
import cn.mirevo.crm.dal.config.mapper.LeadsConfigMapper;
import cn.mirevo.crm.dal.dto.BusinessQuery;
import cn.mirevo.crm.sal.leads.service.BusinessQueryService;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 业务字段筛选条件转 SQL：普通字段比较线索表的 pN 列，多选字段按 leads_business_extension 里拆开的值比较
 */
@Service
public class BusinessQueryServiceImpl implements BusinessQueryService {

    private static final Logger log = LoggerFactory.getLogger(BusinessQueryServiceImpl.class);

    /**
     * Only p1 through p20 pass; p0, p01 and p21 are rejected, so the column name is one of twenty
     * fixed identifiers before it is concatenated into SQL.
     */
    private static final Pattern FIELD_NAME = Pattern.compile("p([1-9]|1[0-9]|20)");

    /**
     * The alias must be a plain identifier (letter or underscore first) because it is concatenated
     * into column references and into the EXISTS subquery.
     */
    private static final Pattern ALIAS = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    @Autowired
    private LeadsConfigMapper leadsConfigMapper;

    /**
     * Validates inputs, resolves the field type, then maps the operator to a condition. Every
     * branch that needs a value throws PARAM_ERROR when none was given, and an unknown op throws
     * as well.
     */
    @Override
    public String buildBusinessQuery(Long bizId, BusinessQuery query, String alias, int fkType) {
        if (bizId == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "商户id为空");
        }
        if (query == null || query.getOp() == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "业务字段筛选条件为空");
        }
        // A null or blank name becomes "" and fails the pattern.
        String fieldName = StringUtils.trimToEmpty(query.getFieldName());
        if (!FIELD_NAME.matcher(fieldName).matches()) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "业务字段不合法：" + fieldName);
        }
        if (alias == null || !ALIAS.matcher(alias).matches()) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "表别名不合法");
        }
        // One mapper query per call; the type decides literal formatting and the contains
        // strategy.
        int type = fieldType(bizId, fieldName);
        String column = alias + "." + fieldName;
        // Holds the distinct non-blank entries of the values list, or the single value as
        // fallback; scalar operators use only the first element.
        List<String> values = values(query);
        String value = values.isEmpty() ? null : values.get(0);
        int op = query.getOp();
        String condition;
        // An empty string counts as empty just like NULL.
        if (op == ExpressionOp.IS_NULL.getOp()) {
            condition = "(" + column + " IS NULL OR " + column + " = '')";
        } else if (op == ExpressionOp.NOT_NULL.getOp()) {
            condition = "(" + column + " IS NOT NULL AND " + column + " <> '')";
        } else if (op == ExpressionOp.EQ.getOp()) {
            condition = column + " = " + literal(requireValue(value), type);
        } else if (op == ExpressionOp.NE.getOp()) {
            // NULL rows are included explicitly because SQL's <> never matches NULL.
            condition = "(" + column + " IS NULL OR " + column + " <> " + literal(requireValue(value), type) + ")";
        } else if (op == ExpressionOp.GT.getOp()) {
            // Range operators go through compare, which casts numeric types and excludes '' for
            // the others.
            condition = compare(column, ">", requireValue(value), type);
        } else if (op == ExpressionOp.GE.getOp()) {
            condition = compare(column, ">=", requireValue(value), type);
        } else if (op == ExpressionOp.LT.getOp()) {
            condition = compare(column, "<", requireValue(value), type);
        } else if (op == ExpressionOp.LE.getOp()) {
            condition = compare(column, "<=", requireValue(value), type);
        } else if (op == ExpressionOp.CONTAINS_ANY.getOp()) {
            // Contains operators need at least one value.
            condition = containsAny(bizId, alias, fieldName, type, requireValues(values), fkType);
        } else if (op == ExpressionOp.CONTAINS_ALL.getOp()) {
            condition = containsAll(bizId, alias, fieldName, type, requireValues(values), fkType);
        } else if (op == ExpressionOp.NOT_CONTAIN.getOp()) {
            // Each shape containsAny returns is a single predicate (a parenthesised OR group, an
            // IN list or an EXISTS), so NOT negates it as a whole.
            condition = "NOT " + containsAny(bizId, alias, fieldName, type, requireValues(values), fkType);
        } else {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "业务字段操作符不合法：" + op);
        }
        // Example: field p3 of type INT, op GT, value "10" and alias l give AND CAST(l.p3 AS
        // DECIMAL(30, 6)) > 10.
        String line = "AND " + condition;
        log.debug("buildBusinessQuery bizId:{}, query:{}, sql:{}", bizId, query, line);
        return line;
    }

    /**
     * 字段的数据类型：有一个产品线配成多选即按多选处理，未配置按文本
     */
    private int fieldType(Long bizId, String fieldName) {
        // Several config rows can match one field name for a business; all of them are read.
        List<LeadsConfig> configs = leadsConfigMapper.selectList(new QueryWrapper<LeadsConfig>()
                .eq("biz_id", bizId).eq("field_name", fieldName));
        List<Integer> types = configs.stream().map(LeadsConfig::getType).filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (types.contains(LeadsConfigDataType.MULTI_SELECT.getValue())) {
            return LeadsConfigDataType.MULTI_SELECT.getValue();
        }
        // Otherwise the first non-null type returned is used; if every row's type is null, text is
        // assumed as well.
        return types.isEmpty() ? LeadsConfigDataType.TEXT.getValue() : types.get(0);
    }

    /**
     * Any-match: multi-select uses one EXISTS with an IN list, text uses OR'd substring LIKEs, and
     * other types use an IN list of typed literals.
     */
    private String containsAny(Long bizId, String alias, String fieldName, int type, List<String> values, int fkType) {
        if (type == LeadsConfigDataType.MULTI_SELECT.getValue()) {
            return extensionExists(bizId, alias, fieldName, values, fkType);
        }
        String column = alias + "." + fieldName;
        if (type == LeadsConfigDataType.TEXT.getValue()) {
            return "(" + values.stream().map(v -> column + " LIKE " + likeLiteral(v)).collect(Collectors.joining(" OR ")) + ")";
        }
        // Example for INT with values "1" and "2.50": l.p4 IN (1, 2.50).
        return column + " IN (" + values.stream().map(v -> literal(v, type)).collect(Collectors.joining(", ")) + ")";
    }

    /**
     * All-match: multi-select needs one EXISTS per value joined by AND, since a single IN list
     * would accept any one value. Text ANDs substring LIKEs and other types AND equalities.
     */
    private String containsAll(Long bizId, String alias, String fieldName, int type, List<String> values, int fkType) {
        if (type == LeadsConfigDataType.MULTI_SELECT.getValue()) {
            return "(" + values.stream().map(v -> extensionExists(bizId, alias, fieldName, Lists.newArrayList(v), fkType))
                    .collect(Collectors.joining(" AND ")) + ")";
        }
        String column = alias + "." + fieldName;
        if (type == LeadsConfigDataType.TEXT.getValue()) {
            return "(" + values.stream().map(v -> column + " LIKE " + likeLiteral(v)).collect(Collectors.joining(" AND ")) + ")";
        }
        return "(" + values.stream().map(v -> column + " = " + literal(v, type)).collect(Collectors.joining(" AND ")) + ")";
    }

    /**
     * 多选字段：线索在 leads_business_extension 中有其中任一值
     */
    private String extensionExists(Long bizId, String alias, String fieldName, List<String> values, int fkType) {
        // Correlates on alias.id so each outer row is checked against its own extension rows.
        // bizId and fkType are numbers and fieldName has passed the p1–p20 pattern, so only the
        // values go through quote.
        return "EXISTS (SELECT 1 FROM leads_business_extension lbe WHERE lbe.biz_id = " + bizId
                + " AND lbe.fk_type = " + fkType + " AND lbe.fk_id = " + alias + ".id"
                + " AND lbe.p_name = '" + fieldName + "'"
                + " AND lbe.p_value IN (" + values.stream().map(BusinessQueryServiceImpl::quote).collect(Collectors.joining(", ")) + "))";
    }

    /**
     * Numeric types cast the text column to DECIMAL(30, 6) so comparison is numeric rather than
     * string order ("9" sorts after "10" as text). Other types compare text but exclude '', so an
     * empty value never satisfies a range.
     */
    private String compare(String column, String operator, String value, int type) {
        if (isNumber(type)) {
            return "CAST(" + column + " AS DECIMAL(30, 6)) " + operator + " " + literal(value, type);
        }
        return "(" + column + " <> '' AND " + column + " " + operator + " " + literal(value, type) + ")";
    }

    /**
     * Numeric values are trimmed, parsed as BigDecimal and written unquoted in plain notation, so
     * "1e3" becomes 1000; unparsable text throws PARAM_ERROR.
     */
    private String literal(String value, int type) {
        if (isNumber(type)) {
            try {
                return new BigDecimal(value.trim()).toPlainString();
            } catch (NumberFormatException e) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "业务字段的值不是数字：" + value);
            }
        }
        // Any trimmed value of 10 to 13 digits is read as epoch milliseconds; other date input is
        // quoted as given.
        if ((type == LeadsConfigDataType.DATE.getValue() || type == LeadsConfigDataType.DATETIME.getValue())
                && value.trim().matches("\\d{10,13}")) {
            // 前端传毫秒时间戳时转成字段里存的日期文本
            long millis = Long.parseLong(value.trim());
            // Formatting uses the JVM default time zone, with a new SimpleDateFormat per call so
            // no formatter is shared between threads.
            String pattern = type == LeadsConfigDataType.DATE.getValue() ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
            return quote(new SimpleDateFormat(pattern).format(new Date(millis)));
        }
        // All remaining types, including dates already in text form, become quoted strings.
        return quote(value);
    }

    private static boolean isNumber(int type) {
        return type == LeadsConfigDataType.INT.getValue() || type == LeadsConfigDataType.FLOAT.getValue();
    }

    /**
     * Wraps the escaped value in single quotes; O'Brien becomes 'O''Brien'.
     */
    private static String quote(String value) {
        return "'" + escape(value) + "'";
    }

    private static String likeLiteral(String value) {
        // Escapes backslashes and quotes first, then the LIKE wildcards, so a user's % and _ match
        // literally; "50%" becomes '%50\%%'.
        String escaped = escape(value).replace("%", "\\%").replace("_", "\\_");
        return "'%" + escaped + "%'";
    }

    private static String escape(String value) {
        // Doubles backslashes and single quotes for an SQL string literal where backslash acts as
        // an escape character.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Prefers the values list, dropping blank entries and duplicates while keeping order; the
     * single value field is used only when the list yields nothing.
     */
    private static List<String> values(BusinessQuery query) {
        List<String> values = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(query.getValues())) {
            query.getValues().stream().filter(StringUtils::isNotBlank).distinct().forEach(values::add);
        }
        if (values.isEmpty() && StringUtils.isNotBlank(query.getValue())) {
            values.add(query.getValue());
        }
        return values;
    }

    /**
     * Scalar operators pass the first value here; null means neither values nor value had content.
     */
    private static String requireValue(String value) {
        if (value == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "业务字段筛选的值为空");
        }
        return value;
    }

    private static List<String> requireValues(List<String> values) {
        if (values.isEmpty()) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "业务字段筛选的值为空");
        }
        return values;
    }
}
