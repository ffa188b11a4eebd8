/*
 * Matches a lead against configured shuffle rules and allocation rules, and turns the winning rule
 * into a result that names target users or departments. Each entry point loads the rules for the
 * lead's product line and business and sorts them by seq. It then drops rules whose area
 * constraint excludes the lead's area, builds an AND or OR expression tree from the rule's JSON
 * conditions, and evaluates that tree against the lead, its tag ids and, on the allocation paths,
 * the customer's first order. When no rule qualifies, a business-level default from
 * SysConfigService supplies a fallback result with rule id 0. All allocation paths share
 * dealWithExpressions and the two buildResult overloads, and buildResult can also rewrite the
 * allocation state kept by LeadsAllocRedisSupport.
 */
package cn.mirevo.crm.sal.conf.service.impl;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.conf.AllocRuleDefault;
import cn.mirevo.crm.common.dto.conf.AllocRuleMatchResult;
import cn.mirevo.crm.common.dto.conf.ShuffleRuleDefault;
import cn.mirevo.crm.common.dto.conf.ShuffleRuleMatchResult;
import cn.mirevo.crm.common.dto.conf.resp.AllocMemberInfoDto;
import cn.mirevo.crm.common.dto.conf.resp.AllocRuleRespDto;
import cn.mirevo.crm.common.dto.conf.resp.ShuffleRuleRespDto;
import cn.mirevo.crm.common.enums.AllocAimType;
import cn.mirevo.crm.common.enums.AllocMode;
import cn.mirevo.crm.common.enums.ExpressionOp;
import cn.mirevo.crm.common.enums.LeadsFieldSysEnum;
import cn.mirevo.crm.dal.config.entity.LeadsAllocRules;
import cn.mirevo.crm.dal.config.entity.LeadsShuffleRules;
import cn.mirevo.crm.dal.config.mapper.LeadsAllocRulesMapper;
import cn.mirevo.crm.dal.config.mapper.LeadsShuffleRulesMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.sal.conf.service.LeadsConfService;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.conf.service.RuleMatchService;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.conf.service.dto.expression.AndExpression;
import cn.mirevo.crm.sal.conf.service.dto.expression.ContainAllExpression;
import cn.mirevo.crm.sal.conf.service.dto.expression.ContainAnyExpression;
import cn.mirevo.crm.sal.conf.service.dto.expression.EqExpression;
import cn.mirevo.crm.sal.conf.service.dto.expression.Expression;
import cn.mirevo.crm.sal.conf.service.dto.expression.GeExpression;
import cn.mirevo.crm.sal.conf.service.dto.expression.GtExpression;
import cn.mirevo.crm.sal.conf.service.dto.expression.IsNullExpression;
import cn.mirevo.crm.sal.conf.service.dto.expression.LeExpression;
import cn.mirevo.crm.sal.conf.service.dto.expression.LtExpression;
import cn.mirevo.crm.sal.conf.service.dto.expression.NotContainExpression;
import cn.mirevo.crm.sal.conf.service.dto.expression.NotEqExpression;
import cn.mirevo.crm.sal.conf.service.dto.expression.NotNullExpression;
import cn.mirevo.crm.sal.conf.service.dto.expression.OrExpression;
import cn.mirevo.customer.center.dto.resp.CustomerOrderSimpleInfoResp;
import cn.mirevo.customer.center.service.CcCustomerOrderService;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmSkuService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;
import com.kuaike.scrm.common.service.dto.resp.SpuSimpleInfoResp;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service. Every method works on local variables plus the injected collaborators,
 * so no matching state is kept in fields between calls.
 */
@Service
public class RuleMatchServiceImpl implements RuleMatchService {

    private static final Logger log = LoggerFactory.getLogger(RuleMatchServiceImpl.class);

    @Autowired
    ProductLineService productLineService;
    @Autowired
    LeadsShuffleRulesMapper leadsShuffleRulesMapper;
    @Autowired
    LeadsAllocRulesMapper leadsAllocRulesMapper;
    @Autowired
    LeadsConfService leadsConfService;
    @Autowired
    ScrmUserService scrmUserService;
    /**
     * Resolves area hierarchies. The area filters use it only to test whether the lead's areaId
     * lies under a rule's province, city or area codes.
     */
    @Autowired
    AreaService areaService;

    @Autowired
    SysConfigService sysConfigService;
    /**
     * Maps department numbers to node ids within a biz id, and expands node ids to their
     * descendants when department targets are resolved.
     */
    @Autowired
    NodeService nodeService;

    /**
     * Holds per-rule allocation state keyed by biz id and rule id. buildResult rewrites it only
     * when a key for the rule already exists.
     */
    @Autowired
    private LeadsAllocRedisSupport leadsAllocRedisSupport;

    /**
     * Supplies the customer's first order. Its time, SKU name and amount feed order-based
     * conditions on the allocation paths.
     */
    @Autowired
    private CcCustomerOrderService ccCustomerOrderService;
    /**
     * Expands product ids into SKU ids for spuNo conditions in dealWithExpressions.
     */
    @Autowired
    private ScrmSkuService scrmSkuService;

    /**
     * Returns the first shuffle rule, in ascending seq, that passes the area filter, whose
     * conditions hold and that has a target entry active on today's weekday. If no rule qualifies,
     * the business default is returned with rule id 0. Option 2 in the result means userIds
     * carries the targets.
     */
    @Override
    public ShuffleRuleMatchResult matchShuffleRules(Long bizId, LeadsLib leadsLib, List<String> tagIds) {
        // Both checks throw IllegalArgumentException on null. The bizId argument drives the
        // department and default lookups, while the rule query below selects rules by the lead's
        // own biz id.
        Preconditions.checkArgument(bizId != null);
        Preconditions.checkArgument(leadsLib != null);

        ShuffleRuleMatchResult result = new ShuffleRuleMatchResult();
        // The query already restricts to enabled rules for the lead's product line and biz id. The
        // enable test inside the filter below therefore keeps every loaded row.
        List<LeadsShuffleRules> rulesList = leadsShuffleRulesMapper.selectList(new QueryWrapper<LeadsShuffleRules>()
                .eq("product_line_id", leadsLib.getProductLineId())
                .eq("biz_id", leadsLib.getBizId())
                .eq("enable", 1));
        // Ascending seq decides precedence, because the loop below returns on the first rule that
        // qualifies. For example, rules with seq 3, 1, 2 are tried in the order 1, 2, 3.
        rulesList.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));
        // A city id overrides the province id, and a rule with neither passes for any lead. A rule
        // that names a city or province rejects a lead with a blank areaId. When the lead's area
        // is not in the returned children set, control reaches the final return false.
        rulesList = rulesList.stream().filter(rule -> {
            if (rule.getEnable() == 1) {
                // 此处校验的优先级是市>省
                if (StringUtils.isNoneBlank(rule.getCityId())) {
                    if (StringUtils.isBlank(leadsLib.getAreaId())) {
                        return false;
                    } else if (areaService.getChildrenIds(rule.getCityId(), true)
                            .contains(leadsLib.getAreaId())) {
                        return true;
                    }
                } else if (StringUtils.isNoneBlank(rule.getProvinceId())) {
                    if (StringUtils.isBlank(leadsLib.getAreaId())) {
                        return false;
                    } else if (areaService.getChildrenIds(rule.getProvinceId(), true)
                            .contains(leadsLib.getAreaId())) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
            return false;

        }).collect(Collectors.toList());
        // 获取周几
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday in the default time zone,
        // and each target entry's days list is compared with that number. A rule whose conditions
        // hold, but whose entries do not include today, is skipped and the next rule is tried.
        for (LeadsShuffleRules rule : rulesList) {
            List<Expression> expressions = Lists.newArrayList();
            // Conditions are stored as a JSON array. Each entry carries a field name, an op code,
            // and either a single value or a values list.
            List<ShuffleRuleRespDto.ExpressionRespDto> expressionRespDtos = JSONObject.parseArray(rule.getExpression(), ShuffleRuleRespDto.ExpressionRespDto.class);

            // Picker-type fields store whole objects. Each one is serialized back to JSON and
            // re-read as the matching DTO so that only its id remains; for example, a channel
            // value {"id":"c1","name":"x"} becomes "c1". The parsed entry is changed in place
            // before its expression is built.
            expressionRespDtos.forEach(expression1 -> {
                // 代表着此处处理的是市场负责人的分配
                if (expression1.getFieldName().equals(LeadsFieldSysEnum.MARKET_USER_ID.getFieldName()) || LeadsFieldSysEnum.MARKET_USER_ID.getRelateFields().contains(expression1.getFieldName())) {
                    if (expression1.getValue() != null) {
                        UserSimpleInfo userSimpleInfo = JSONObject.parseObject(JSONObject.toJSONString(expression1.getValue()),
                                UserSimpleInfo.class);
                        expression1.setValue(userSimpleInfo.getId());
                    }
                    if (CollectionUtils.isNotEmpty(expression1.getValues())) {
                        List<UserSimpleInfo> users = JSONObject.parseArray(JSONObject.toJSONString(expression1.getValues()),
                                UserSimpleInfo.class);
                        expression1.setValues(users.stream().map(UserSimpleInfo::getId).collect(Collectors.toList()));
                    }

                } else if (expression1.getFieldName().equals("channelId")) {
                    if (expression1.getValue() != null) {
                        ChannelDto channelDto = JSONObject.parseObject(JSONObject.toJSONString(expression1.getValue()),
                                ChannelDto.class);
                        expression1.setValue(channelDto.getId());
                    }
                    if (CollectionUtils.isNotEmpty(expression1.getValues())) {
                        List<ChannelDto> channelDtos = JSONObject.parseArray(JSONObject.toJSONString(expression1.getValues()),
                                ChannelDto.class);
                        expression1.setValues(channelDtos.stream().map(ChannelDto::getId).collect(Collectors.toList()));
                    }
                } else if (expression1.getFieldName().equals("stageId")) {
                    if (expression1.getValue() != null) {
                        StageDto stageDto = JSONObject.parseObject(JSONObject.toJSONString(expression1.getValue()),
                                StageDto.class);
                        expression1.setValue(stageDto.getId());
                    }
                    if (CollectionUtils.isNotEmpty(expression1.getValues())) {
                        List<StageDto> stageDtos = JSONObject.parseArray(JSONObject.toJSONString(expression1.getValues()),
                                StageDto.class);
                        expression1.setValues(stageDtos.stream().map(StageDto::getId).collect(Collectors.toList()));
                    }
                } else if (expression1.getFieldName().equals(LeadsFieldSysEnum.AREA_ID.getFieldName()) || LeadsFieldSysEnum.AREA_ID.getRelateFields().contains(expression1.getFieldName())) {
                    if (expression1.getValue() != null) {
                        StrIdAndNameDto strIdAndNameDto = JSONObject.parseObject(JSONObject.toJSONString(expression1.getValue()),
                                StrIdAndNameDto.class);
                        expression1.setValue(strIdAndNameDto.getId());
                    }
                    if (CollectionUtils.isNotEmpty(expression1.getValues())) {
                        List<StrIdAndNameDto> areas = JSONObject.parseArray(JSONObject.toJSONString(expression1.getValues()),
                                StrIdAndNameDto.class);
                        expression1.setValues(areas.stream().map(StrIdAndNameDto::getId).collect(Collectors.toList()));
                    }
                } else if (expression1.getFieldName().equals("tagIds")) {
                    if (expression1.getValue() != null) {
                        StrIdAndNameDto strIdAndNameDto = JSONObject.parseObject(JSONObject.toJSONString(expression1.getValue()),
                                StrIdAndNameDto.class);
                        expression1.setValue(strIdAndNameDto.getId());
                    }
                    if (CollectionUtils.isNotEmpty(expression1.getValues())) {
                        List<StrIdAndNameDto> tags = JSONObject.parseArray(JSONObject.toJSONString(expression1.getValues()),
                                StrIdAndNameDto.class);
                        expression1.setValues(tags.stream().map(StrIdAndNameDto::getId).collect(Collectors.toList()));
                    }
                }

                // Shuffle rules recognise only the equality, not-equal, null-check and contain
                // ops. Any other op code adds no expression, so that condition has no effect on
                // matching.
                if (expression1.getOp() == ExpressionOp.EQ.getOp()) {
                    expressions.add(EqExpression.builder().fieldName(expression1.getFieldName()).value(expression1.getValue()).build());
                } else if (expression1.getOp() == ExpressionOp.NE.getOp()) {
                    expressions.add(NotEqExpression.builder().fieldName(expression1.getFieldName()).value(expression1.getValue()).build());
                } else if (expression1.getOp() == ExpressionOp.IS_NULL.getOp()) {
                    expressions.add(IsNullExpression.builder().fieldName(expression1.getFieldName()).build());
                } else if (expression1.getOp() == ExpressionOp.NOT_NULL.getOp()) {
                    expressions.add(NotNullExpression.builder().fieldName(expression1.getFieldName()).build());
                } else if (expression1.getOp() == ExpressionOp.CONTAINS_ANY.getOp()) {
                    expressions.add(ContainAnyExpression.builder().fieldName(expression1.getFieldName()).values(expression1.getValues()).build());
                } else if (expression1.getOp() == ExpressionOp.CONTAINS_ALL.getOp()) {
                    expressions.add(ContainAllExpression.builder().fieldName(expression1.getFieldName()).values(expression1.getValues()).build());
                } else if (expression1.getOp() == ExpressionOp.NOT_CONTAIN.getOp()) {
                    expressions.add(NotContainExpression.builder().fieldName(expression1.getFieldName()).values(expression1.getValues()).build());
                }
            });
            // An empty expression list counts as a match. A rule whose conditions are all absent
            // or unrecognised therefore matches every lead that passed the area filter.
            boolean match = false;
            if (CollectionUtils.isNotEmpty(expressions)) {
                Expression expression = null;
                // logic 0 joins the conditions with AND; every other value joins them with OR.
                if (rule.getLogic() == 0) {
                    expression = new AndExpression(expressions);
                } else {
                    expression = new OrExpression(expressions);
                }
                // No order data is passed here, so shuffle conditions are evaluated only against
                // the lead and its tag ids.
                if (expression.interpret(leadsLib, tagIds, null)) {
                    match = true;
                }
            } else {
                match = true;
            }
            if (match) {
                // 规则生效时间
                List<ShuffleRuleRespDto.AimDto> aimLists = JSONObject.parseArray(rule.getAllocMemberInfo(), ShuffleRuleRespDto.AimDto.class);
                for (ShuffleRuleRespDto.AimDto aimDto : aimLists) {
                    if (aimDto.getDays().contains(dayOfWeek)) {
                        // The entry stores user numbers. They are resolved to user ids through
                        // scrmUserService before any department users are appended.
                        List<Long> userIds = scrmUserService.getUserInfoByNums(aimDto.getUsers().stream().map(StrIdAndNameDto::getId).collect(Collectors.toList())).stream().map(user -> user.getId()).collect(Collectors.toList());
                        // 获取部门下员工
                        List<StrIdAndNameDto> departments = aimDto.getDepartments();
                        if (CollectionUtils.isNotEmpty(departments)) {
                            // Department numbers become node ids, those ids are expanded to their
                            // descendants, and the users under the resulting nodes are appended
                            // after the explicitly chosen users.
                            Map<String, Long> deptNumIdMap = nodeService.getIdByNums(bizId, departments.stream().map(StrIdAndNameDto::getId).collect(Collectors.toList()));
                            // 获取所选部门下的子级部门
                            Set<Long> subNodeIds = nodeService.getPosterityIds(deptNumIdMap.values(), bizId);
                            // 获取所选部门连同其子级部门下的员工
                            Set<Long> deptUserIds = scrmUserService.queryIdsByNodeIds(subNodeIds);
                            log.info("matchShuffleRules: 清洗规则匹配所选部门下的用户, bizId:{}, deptUserIds:{}, departments:{}", bizId, deptUserIds, departments);
                            if (CollectionUtils.isNotEmpty(deptUserIds)) {
                                userIds.addAll(deptUserIds);
                            }
                        }
                        // Option 2 marks a user-list result. allocMode and seq are copied from the
                        // rule so that the caller can apply the rule's distribution mode.
                        result.setRuleId(rule.getId());
                        result.setOption(2);
                        result.setAllocMode(rule.getAllocMode());
                        result.setSeq(rule.getSeq());
                        result.setUserIds(userIds);
                        return result;
                    }
                }
            }
        }
        // 如果没有匹配的走默认规则
        result.setRuleId(0L);
        // The fallback always carries rule id 0 and ROUND mode, whatever the default contains, and
        // its seq is left unset.
        result.setAllocMode(AllocMode.ROUND.getValue());
        // Only option 2 resolves member numbers to user ids; any other option leaves userIds
        // unset. A missing default yields option 0.
        ShuffleRuleDefault defaultRule = sysConfigService.getShuffleRuleDefault(bizId);
        if (defaultRule != null) {
            // 数据清洗不包括负责部门
            result.setOption(defaultRule.getOption());
            if (defaultRule.getOption() == 2) {
                List<Long> userIds = scrmUserService.getUserInfoByNums(defaultRule.getMemberInfos().stream().map(StrIdAndNameDto::getId).collect(Collectors.toList())).stream().map(user -> user.getId()).collect(Collectors.toList());
                result.setUserIds(userIds);
            }

        } else {
            result.setOption(0);
        }
        return result;

    }

    /**
     * Returns the first allocation rule, in ascending seq, whose area filter and conditions hold
     * for the lead, built by buildResult(rule). With no match, the business default with rule id 0
     * is returned.
     */
    @Override
    public AllocRuleMatchResult matchAllocRules(Long bizId, LeadsLib leadsLib, List<String> tagIds, String customerNum) {
        log.info("matchAllocRule leadsLib:{}, bizId:{}", leadsLib, bizId);
        Preconditions.checkArgument(bizId != null);
        Preconditions.checkArgument(leadsLib != null);

        // Only enabled rules of the lead's product line and biz id are loaded. They are then
        // sorted in place by seq, so the earliest seq wins below.
        List<LeadsAllocRules> rulesList = leadsAllocRulesMapper.selectList(new QueryWrapper<LeadsAllocRules>()
                .eq("product_line_id", leadsLib.getProductLineId())
                .eq("biz_id", leadsLib.getBizId())
                .eq("enable", 1));
        rulesList.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));
        // Area precedence here is the areaCode list, then the city, then the province; the stored
        // string "null" counts as unset. areaCode is a JSON array of codes, and the lead passes
        // when its areaId is among the direct children returned for any listed code. For example,
        // codes ["A"] with children {A:[A1,A2]} keep a lead in A2 and drop a lead in B1.
        rulesList = rulesList.stream().filter(rule -> {
            if (rule.getEnable() == 1) {
                if (StringUtils.isNoneBlank(rule.getAreaCode()) && !rule.getAreaCode().equals("null")) {
                    List<String> areaCodes = JSONObject.parseArray(rule.getAreaCode(), String.class);
                    if (StringUtils.isBlank(leadsLib.getAreaId())) {
                        return false;
                    }
                    Set<String> directChildrenAreaCode = Sets.newHashSet();
                    Map<String, List<String>> directChildrenIds = areaService.getDirectChildrenIds(areaCodes, true);
                    log.info("matchAllocRule rule:{}, directChildrenIds:{}", rule, directChildrenIds);
                    for (Map.Entry<String, List<String>> entry : directChildrenIds.entrySet()) {
                        directChildrenAreaCode.addAll(entry.getValue());
                    }
                    if (directChildrenAreaCode.contains(leadsLib.getAreaId())) {
                        log.info(" match directChildrenAreaCode:{}", directChildrenAreaCode);
                        return true;
                    }
                    log.info("not match directChildrenAreaCode:{}", directChildrenAreaCode);
                    return false;
                } else if (StringUtils.isNoneBlank(rule.getCityId())) {
                    if (StringUtils.isBlank(leadsLib.getAreaId())) {
                        return false;
                    } else if (areaService.getChildrenIds(rule.getCityId(), true)
                            .contains(leadsLib.getAreaId())) {
                        return true;
                    }
                } else if (StringUtils.isNoneBlank(rule.getProvinceId())) {
                    if (StringUtils.isBlank(leadsLib.getAreaId())) {
                        return false;
                    } else if (areaService.getChildrenIds(rule.getProvinceId(), true)
                            .contains(leadsLib.getAreaId())) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());

        // The customer's first order is fetched once, before the loop, and handed to every rule's
        // evaluation whether or not that rule uses order fields. Unlike matchAllocRule, the order
        // fields are not copied onto the lead.
        CustomerOrderSimpleInfoResp orderSimpleInfoResp = ccCustomerOrderService.queryCustomerFirstOrderSimpleInfoByCustomerNums(bizId, customerNum);
        for (LeadsAllocRules rule : rulesList) {
            // Builds expression objects from the rule's JSON, with picker values already reduced
            // to ids.
            List<Expression> expressions = dealWithExpressions(rule);
            if (CollectionUtils.isNotEmpty(expressions)) {
                Expression expression = null;
                if (rule.getLogic() == 0) {
                    expression = new AndExpression(expressions);
                } else {
                    expression = new OrExpression(expressions);
                }
                if (expression.interpret(leadsLib, tagIds, orderSimpleInfoResp)) {
                    // The first qualifying rule returns at once. Later rules, even ones whose
                    // conditions would hold, are never built, so they never trigger a refresh of
                    // allocation state.
                    return buildResult(rule);
                }
            } else {
                // A rule with no usable conditions qualifies as soon as it passes the area filter.
                return buildResult(rule);
            }
        }
        // 如果没有匹配的走默认规则
        AllocRuleDefault defaultRule = sysConfigService.getAllocRuleDefault(bizId);
        // The default is built with the lead's biz id, which is used for the department lookup
        // when the default's option is 1.
        return buildResult(leadsLib.getBizId(), defaultRule);
    }

    /**
     * Unlike matchAllocRules, this collects every qualifying rule in seq order and always appends
     * the default last, so the returned list has at least one element.
     */
    @Override
    public List<AllocRuleMatchResult> allMatchAllocRules(Long bizId, LeadsLib leadsLib, List<String> tagIds) {
        Preconditions.checkArgument(bizId != null);
        Preconditions.checkArgument(leadsLib != null);
        List<AllocRuleMatchResult> result = Lists.newArrayList();
        // This query does not filter on enable. The enable test in the stream filter is what drops
        // disabled rules here.
        List<LeadsAllocRules> rulesList = leadsAllocRulesMapper.selectList(new QueryWrapper<LeadsAllocRules>()
                .eq("product_line_id", leadsLib.getProductLineId())
                .eq("biz_id", leadsLib.getBizId()));
        rulesList.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));

        // anyMatch over each code's list of direct children gives the same answer as merging all
        // the lists into one set and checking membership.
        rulesList = rulesList.stream().filter(rule -> {
            if (rule.getEnable() == 1) {
                // 此处校验的优先级是地区>市>省，areaCode 可能是字符串 "null"，此时按未设置处理
                if (StringUtils.isNoneBlank(rule.getAreaCode()) && !rule.getAreaCode().equals("null")) {
                    if (StringUtils.isBlank(leadsLib.getAreaId())) {
                        return false;
                    }
                    return areaService.getDirectChildrenIds(JSONObject.parseArray(rule.getAreaCode(), String.class), true)
                            .values().stream().anyMatch(areaIds -> areaIds.contains(leadsLib.getAreaId()));
                } else if (StringUtils.isNoneBlank(rule.getCityId())) {
                    if (StringUtils.isBlank(leadsLib.getAreaId())) {
                        return false;
                    } else if (areaService.getChildrenIds(rule.getCityId(), true)
                            .contains(leadsLib.getAreaId())) {
                        return true;
                    }
                } else if (StringUtils.isNoneBlank(rule.getProvinceId())) {
                    if (StringUtils.isBlank(leadsLib.getAreaId())) {
                        return false;
                    } else if (areaService.getChildrenIds(rule.getProvinceId(), true)
                            .contains(leadsLib.getAreaId())) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
            return false;

        }).collect(Collectors.toList());

        // Every qualifying rule goes through buildResult, so each can trigger its own refresh of
        // allocation state.
        for (LeadsAllocRules rule : rulesList) {
            List<Expression> expressions = dealWithExpressions(rule);
            if (CollectionUtils.isNotEmpty(expressions)) {
                Expression expression = null;
                if (rule.getLogic() == 0) {
                    expression = new AndExpression(expressions);
                } else {
                    expression = new OrExpression(expressions);
                }
                // No order data is passed, so order-based conditions are evaluated without the
                // customer's first order.
                if (expression.interpret(leadsLib, tagIds, null)) {
                    result.add(buildResult(rule));
                }
            } else {
                result.add(buildResult(rule));
            }
        }
        // 最后追加默认规则
        AllocRuleDefault defaultRule = sysConfigService.getAllocRuleDefault(bizId);
        // The default is appended after all matched rules and is built with the bizId argument.
        result.add(buildResult(bizId, defaultRule));

        return result;
    }

    /**
     * Starts from rule id 0, option 2, AVERAGE mode and the fixed seq 1000, then lets the
     * configured default override the option. Option 2 resolves users and option 1 resolves
     * department ids only. Any other option keeps its value with no members, and a null default
     * gives option 0.
     */
    private AllocRuleMatchResult buildResult(Long bizId, AllocRuleDefault defaultRule) {
        AllocRuleMatchResult match = AllocRuleMatchResult.builder().ruleId(0L).option(2)
                .allocMode(AllocMode.AVERAGE.getValue()).seq(1000)
                .build();
        if (defaultRule != null) {
            match.setOption(defaultRule.getOption());
            if (defaultRule.getOption() == 2) {
                List<Long> userIds = scrmUserService.getUserInfoByNums(defaultRule.getMemberInfos().stream().map(StrIdAndNameDto::getId).collect(Collectors.toList())).stream().map(user -> user.getId()).collect(Collectors.toList());
                match.setUserIds(userIds);
            } else if (defaultRule.getOption() == 1) {
                // Department numbers are mapped to node ids only. Unlike the rule-based department
                // branch, no user ids are filled in here.
                List<Long> deptIds = Lists.newArrayList(nodeService.getIdByNums(bizId, defaultRule.getMemberInfos().stream().map(StrIdAndNameDto::getId).collect(Collectors.toList())).values());
                match.setDeptIds(deptIds);
            }
        } else {
            match.setOption(0);
        }
        return match;
    }

    /**
     * Turns a rule's member JSON into a result, with memberType selecting user, department or
     * empty output. The ratio list is parsed from allocMemberRatio in every branch, so every
     * result carries the rule's ratio and mode.
     */
    private AllocRuleMatchResult buildResult(LeadsAllocRules rule) {
        List<AllocMemberInfoDto> members = JSONObject.parseArray(rule.getAllocMemberInfo(), AllocMemberInfoDto.class);
        // In user mode one member list can mix both kinds of member: entries with isDept 1 are
        // departments, and entries with isDept null or 0 are users.
        if (rule.getMemberType().equals(AllocAimType.USER.getValue())) {
            List<Long> userIds = scrmUserService.getUserInfoByNums(members.stream()
                            .filter(a -> a.getIsDept() == null || NumberUtils.INTEGER_ZERO.equals(a.getIsDept()))
                            .map(StrIdAndNameDto::getId).collect(Collectors.toList()))
                    .stream().map(user -> user.getId()).collect(Collectors.toList());
            // 所选部门的编号
            List<String> deptIds = members.stream()
                    .filter(a -> a.getIsDept() != null && NumberUtils.INTEGER_ONE.equals(a.getIsDept()))
                    .map(StrIdAndNameDto::getId).collect(Collectors.toList());
            // Department numbers are resolved under the rule's own biz id. An empty department
            // list still passes through these lookups.
            Map<String, Long> deptNumIdMap = nodeService.getIdByNums(rule.getBizId(), deptIds);
            // 获取所选部门下的子级部门
            Set<Long> subNodeIds = nodeService.getPosterityIds(deptNumIdMap.values(), rule.getBizId());
            // 获取所选部门连同其子级部门下的员工
            Set<Long> deptUserIds = scrmUserService.queryIdsByNodeIds(subNodeIds);
            log.info("buildResult: 分配规则匹配所选部门下的用户, bizId:{},deptIds:{},subNodeIds:{}, deptUserIds:{}", rule.getBizId(),deptIds, subNodeIds, deptUserIds);
            if (CollectionUtils.isNotEmpty(deptUserIds)) {
                userIds.addAll(deptUserIds);
                // Allocation state is rewritten only when department users were found and a key
                // for the rule already exists. The stored user list then follows the current
                // department membership, together with the rule's mode and ratio.
                if (leadsAllocRedisSupport.exist(rule.getBizId(), rule.getId())) {
                    List<Integer> ratio = JSONObject.parseArray(rule.getAllocMemberRatio(), Integer.class);
                    log.info("buildResult: 分配规则匹配，部门存在时刷新redis, bizId:{}, ruleId:{}, allocMode:{}, ratio:{}, userIds:{}", rule.getBizId(), rule.getId(), rule.getAllocMode(), ratio, userIds);
                    leadsAllocRedisSupport.setRedisAllocKey(rule.getBizId(), rule.getId(), userIds, rule.getAllocMode(), ratio);
                }
            }
            // Option 2 result: explicit users first, followed by the users found under the
            // selected departments and their descendants.
            return AllocRuleMatchResult.builder()
                    .ruleId(rule.getId()).option(2).allocMode(rule.getAllocMode()).seq(rule.getSeq())
                    .ratio(JSONObject.parseArray(rule.getAllocMemberRatio(), Integer.class))
                    .userIds(userIds).build();
        } else if (rule.getMemberType().equals(AllocAimType.DEPT.getValue())) {
            // Department mode maps the selected department numbers to node ids and takes users
            // from those nodes only. Unlike the user branch, there is no descendant expansion
            // here.
            List<Long> deptIds = Lists.newArrayList(nodeService.getIdByNums(rule.getBizId(), members.stream().map(StrIdAndNameDto::getId).collect(Collectors.toList()))
                    .values());
            return AllocRuleMatchResult.builder()
                    .ruleId(rule.getId()).option(1).allocMode(rule.getAllocMode()).seq(rule.getSeq())
                    .deptIds(deptIds).ratio(JSONObject.parseArray(rule.getAllocMemberRatio(), Integer.class))
                    .userIds(Lists.newArrayList(scrmUserService.queryIdsByNodeIds(deptIds))).build();
        }
        // Any other member type yields option 0 and an empty user list, while the mode, seq and
        // ratio are still copied from the rule.
        return AllocRuleMatchResult.builder()
                .ruleId(rule.getId()).option(0).allocMode(rule.getAllocMode())
                .seq(rule.getSeq()).ratio(JSONObject.parseArray(rule.getAllocMemberRatio(), Integer.class))
                .userIds(Lists.newArrayList())
                .build();
    }

    /**
     * Re-checks one specific rule against a lead. Rule id 0 is the id buildResult gives the
     * default, and this method accepts every lead for it without loading anything.
     */
    @Override
    public boolean matchAllocRule(Long bizId, LeadsLib leadsLib, List<String> tagIds, Long ruleId, String customerNum) {
        Preconditions.checkArgument(bizId != null);
        Preconditions.checkArgument(ruleId != null);
        Preconditions.checkArgument(leadsLib != null);

        log.info("matchAllocRule leadsLib:{}, tagIds:{}", leadsLib, tagIds);
        if (ruleId.equals(0L)) {
            return true;
        }
        // Loads the rule by id alone, so enable state and biz id are not checked. The product line
        // is compared only after the area checks.
        LeadsAllocRules rule = leadsAllocRulesMapper.selectById(ruleId);
        // areaCode 可能是字符串 "null"，此时按未设置处理
        if (StringUtils.isNoneBlank(rule.getAreaCode()) && !rule.getAreaCode().equals("null")) {
            List<String> areaCodes = JSONObject.parseArray(rule.getAreaCode(), String.class);
            if (StringUtils.isBlank(leadsLib.getAreaId())) {
                return false;
            }
            Set<String> directChildrenAreaCode = Sets.newHashSet();
            Map<String, List<String>> directChildrenIds = areaService.getDirectChildrenIds(areaCodes, true);
            log.info("matchAllocRule directChildrenIds:{}", directChildrenIds);
            for (Map.Entry<String, List<String>> entry : directChildrenIds.entrySet()){
                directChildrenAreaCode.addAll(entry.getValue());
            }
            log.info("matchAllocRule directChildrenAreaCode:{}", directChildrenAreaCode);
            if (!directChildrenAreaCode.contains(leadsLib.getAreaId())) {
                return false;
            }

        } else if (StringUtils.isNoneBlank(rule.getCityId())) {
            // 此处校验的优先级是市>省
            if (StringUtils.isBlank(leadsLib.getAreaId())) {
                return false;
            } else if (!areaService.getChildrenIds(rule.getCityId(), true)
                    .contains(leadsLib.getAreaId())) {
                return false;
            }
        } else if (StringUtils.isNoneBlank(rule.getProvinceId())) {
            if (StringUtils.isBlank(leadsLib.getAreaId())) {
                return false;
            } else if (!areaService.getChildrenIds(rule.getProvinceId(), true)
                    .contains(leadsLib.getAreaId())) {
                return false;
            }
        }
        // The rule must belong to the lead's product line.
        if (!leadsLib.getProductLineId().equals(rule.getProductLineId())) {
            return false;
        }

        CustomerOrderSimpleInfoResp orderSimpleInfoResp = null;
        // dealWithExpressions must run before getNeedQueryOrderInfo is read, because it sets that
        // flag for spuNo, orderAmount and orderTime conditions that have a value. Reading the flag
        // first would skip the order query for such rules.
        List<Expression> expressions = dealWithExpressions(rule);
        if (rule.getNeedQueryOrderInfo()) {
            orderSimpleInfoResp = ccCustomerOrderService.queryCustomerFirstOrderSimpleInfoByCustomerNums(bizId, customerNum);
            if (orderSimpleInfoResp != null) {
                // Order time, SKU name and amount are written onto the caller's lead object. The
                // expressions can then read them as lead fields, and the change remains visible to
                // the caller after return.
                leadsLib.setOrderTime(orderSimpleInfoResp.getOrderTime());
                leadsLib.setGoodsName(orderSimpleInfoResp.getSkuName());
                leadsLib.setPaidAmount(orderSimpleInfoResp.getOrderAmount());
            }
        }
        // With conditions present, logic 0 means all must hold and any other value means one is
        // enough. With no conditions, the rule passes once the area and product line checks
        // succeed.
        if (CollectionUtils.isNotEmpty(expressions)) {
            Expression expression = null;
            if (rule.getLogic() == 0) {
                expression = new AndExpression(expressions);
            } else {
                expression = new OrExpression(expressions);
            }
            if (expression.interpret(leadsLib, tagIds, orderSimpleInfoResp)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Parses the rule's expression JSON into Expression objects and also sets the rule's
     * needQueryOrderInfo flag when an order-dependent condition has a value. It recognises the
     * full op set, including the four comparison ops that shuffle rules lack.
     */
    private List<Expression> dealWithExpressions(LeadsAllocRules rule) {
        List<Expression> expressions = Lists.newArrayList();
        List<AllocRuleRespDto.ExpressionRespDto> expressionRespDtos = JSONObject.parseArray(rule.getExpression(), AllocRuleRespDto.ExpressionRespDto.class);
        // Picker fields are reduced to ids the same way as in matchShuffleRules. The entries are
        // fresh objects parsed from the JSON string, so the stored expression text itself is left
        // unchanged.
        expressionRespDtos.forEach(expression -> {
            // 代表着此处处理的是市场负责人的分配
            if (expression.getFieldName().equals(LeadsFieldSysEnum.MARKET_USER_ID.getFieldName()) || LeadsFieldSysEnum.MARKET_USER_ID.getRelateFields().contains(expression.getFieldName())) {
                if (expression.getValue() != null) {
                    UserSimpleInfo userSimpleInfo = JSONObject.parseObject(JSONObject.toJSONString(expression.getValue()),
                            UserSimpleInfo.class);
                    expression.setValue(userSimpleInfo.getId());
                }
                if (CollectionUtils.isNotEmpty(expression.getValues())) {
                    List<UserSimpleInfo> users = JSONObject.parseArray(JSONObject.toJSONString(expression.getValues()),
                            UserSimpleInfo.class);
                    expression.setValues(users.stream().map(UserSimpleInfo::getId).collect(Collectors.toList()));
                }

            }else if (expression.getFieldName().equals("channelId")) {
                if (expression.getValue() != null) {
                    ChannelDto channelDto = JSONObject.parseObject(JSONObject.toJSONString(expression.getValue()),
                            ChannelDto.class);
                    expression.setValue(channelDto.getId());
                }
                if (CollectionUtils.isNotEmpty(expression.getValues())) {
                    List<ChannelDto> channelDtos = JSONObject.parseArray(JSONObject.toJSONString(expression.getValues()),
                            ChannelDto.class);
                    expression.setValues(channelDtos.stream().map(ChannelDto::getId).collect(Collectors.toList()));
                }
            } else if (expression.getFieldName().equals("stageId")) {
                if (expression.getValue() != null) {
                    StageDto stageDto = JSONObject.parseObject(JSONObject.toJSONString(expression.getValue()),
                            StageDto.class);
                    expression.setValue(stageDto.getId());
                }
                if (CollectionUtils.isNotEmpty(expression.getValues())) {
                    List<StageDto> stageDtos = JSONObject.parseArray(JSONObject.toJSONString(expression.getValues()),
                            StageDto.class);
                    expression.setValues(stageDtos.stream().map(StageDto::getId).collect(Collectors.toList()));
                }
            }else if (expression.getFieldName().equals(LeadsFieldSysEnum.AREA_ID.getFieldName()) || LeadsFieldSysEnum.AREA_ID.getRelateFields().contains(expression.getFieldName())) {
                if (expression.getValue() != null) {
                    StrIdAndNameDto strIdAndNameDto = JSONObject.parseObject(JSONObject.toJSONString(expression.getValue()),
                            StrIdAndNameDto.class);
                    expression.setValue(strIdAndNameDto.getId());
                }
                if (CollectionUtils.isNotEmpty(expression.getValues())) {
                    List<StrIdAndNameDto> areas = JSONObject.parseArray(JSONObject.toJSONString(expression.getValues()),
                            StrIdAndNameDto.class);
                    expression.setValues(areas.stream().map(StrIdAndNameDto::getId).collect(Collectors.toList()));
                }
            } else if (expression.getFieldName().equals("tagIds")) {
                if (expression.getValue() != null) {
                    StrIdAndNameDto strIdAndNameDto = JSONObject.parseObject(JSONObject.toJSONString(expression.getValue()),
                            StrIdAndNameDto.class);
                    expression.setValue(strIdAndNameDto.getId());
                }
                if (CollectionUtils.isNotEmpty(expression.getValues())) {
                    List<StrIdAndNameDto> tags = JSONObject.parseArray(JSONObject.toJSONString(expression.getValues()),
                            StrIdAndNameDto.class);
                    expression.setValues(tags.stream().map(StrIdAndNameDto::getId).collect(Collectors.toList()));
                }
            } else if (expression.getFieldName().equals("spuNo")) {
                // A spuNo value is a product object. Its outer and inner product ids, plus the SKU
                // ids found for them, become the condition's values; for example, outProductId
                // "OP1", productId "P1" and SKUs ["S1","S2"] give [OP1, P1, S1, S2].
                if (expression.getValue() != null) {
                    SpuSimpleInfoResp spuSimpleInfoResp = JSONObject.parseObject(JSONObject.toJSONString(expression.getValue()),
                            SpuSimpleInfoResp.class);
                    List<String> ids = Lists.newArrayList();
                    if (StringUtils.isNotBlank(spuSimpleInfoResp.getOutProductId())) {
                        ids.add(spuSimpleInfoResp.getOutProductId());
                    }
                    if (StringUtils.isNotBlank(spuSimpleInfoResp.getProductId())) {
                        ids.add(spuSimpleInfoResp.getProductId());
                    }
                    // The SKU lookup runs only when at least one product id is non-blank.
                    // Otherwise values becomes an empty list.
                    if (CollectionUtils.isNotEmpty(ids)) {
                        List<String> skuIds = scrmSkuService.querySkuOutSkuIdsByProductIds(ids);
                        if (CollectionUtils.isNotEmpty(skuIds)) {
                            ids.addAll(skuIds);
                        }
                    }
                    // The ids go into values rather than value, so only list-based ops see them,
                    // and the rule is flagged so that matchAllocRule fetches order data.
                    expression.setValues(Lists.newArrayList(ids));
                    rule.setNeedQueryOrderInfo(true);
                }
            } else if(expression.getFieldName().equals("orderAmount")){
                // orderAmount and orderTime conditions with a value only set the order-data flag;
                // their value is passed through unchanged.
                if (expression.getValue() != null) {
                    rule.setNeedQueryOrderInfo(true);
                }
            }else if(expression.getFieldName().equals("orderTime")){
                if (expression.getValue() != null) {
                    rule.setNeedQueryOrderInfo(true);
                }
            }

            // An op code not listed here adds no expression, and that condition is dropped from
            // the rule.
            if (expression.getOp() == ExpressionOp.EQ.getOp()) {
                expressions.add(EqExpression.builder().fieldName(expression.getFieldName()).value(expression.getValue()).build());
            } else if (expression.getOp() == ExpressionOp.NE.getOp()) {
                expressions.add(NotEqExpression.builder().fieldName(expression.getFieldName()).value(expression.getValue()).build());
            } else if (expression.getOp() == ExpressionOp.LE.getOp()) {
                expressions.add(LeExpression.builder().fieldName(expression.getFieldName()).value(expression.getValue()).build());
            } else if (expression.getOp() == ExpressionOp.LT.getOp()) {
                expressions.add(LtExpression.builder().fieldName(expression.getFieldName()).value(expression.getValue()).build());
            } else if (expression.getOp() == ExpressionOp.GE.getOp()) {
                expressions.add(GeExpression.builder().fieldName(expression.getFieldName()).value(expression.getValue()).build());
            } else if (expression.getOp() == ExpressionOp.GT.getOp()) {
                expressions.add(GtExpression.builder().fieldName(expression.getFieldName()).value(expression.getValue()).build());
            } else if (expression.getOp() == ExpressionOp.IS_NULL.getOp()) {
                expressions.add(IsNullExpression.builder().fieldName(expression.getFieldName()).build());
            } else if (expression.getOp() == ExpressionOp.NOT_NULL.getOp()) {
                expressions.add(NotNullExpression.builder().fieldName(expression.getFieldName()).build());
            } else if (expression.getOp() == ExpressionOp.CONTAINS_ANY.getOp()) {
                expressions.add(ContainAnyExpression.builder().fieldName(expression.getFieldName()).values(expression.getValues()).build());
            } else if (expression.getOp() == ExpressionOp.CONTAINS_ALL.getOp()) {
                expressions.add(ContainAllExpression.builder().fieldName(expression.getFieldName()).values(expression.getValues()).build());
            } else if (expression.getOp() == ExpressionOp.NOT_CONTAIN.getOp()) {
                expressions.add(NotContainExpression.builder().fieldName(expression.getFieldName()).values(expression.getValues()).build());
            }
        });
        // If the list comes back empty, every caller treats the rule as matching without
        // conditions.
        return expressions;
    }

    /**
     * Builds a result for every enabled rule of the product line in seq order, without evaluating
     * area or conditions, then appends the default. Each buildResult call performs user and node
     * lookups and can rewrite stored allocation state.
     */
    @Override
    public List<AllocRuleMatchResult> getAllocRuleList(Long bizId, Long productLineId) {
        Preconditions.checkArgument(bizId != null);
        Preconditions.checkArgument(productLineId != null);
        List<AllocRuleMatchResult> result = Lists.newArrayList();
        List<LeadsAllocRules> rulesList = leadsAllocRulesMapper.selectList(new QueryWrapper<LeadsAllocRules>()
                .eq("product_line_id", productLineId)
                .eq("biz_id", bizId)
                .eq("enable", 1));
        rulesList.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));
        for (LeadsAllocRules rule : rulesList) {
            result.add(buildResult(rule));
        }
        // 最后追加默认规则
        AllocRuleDefault defaultRule = sysConfigService.getAllocRuleDefault(bizId);
        result.add(buildResult(bizId, defaultRule));
        return result;
    }

}
