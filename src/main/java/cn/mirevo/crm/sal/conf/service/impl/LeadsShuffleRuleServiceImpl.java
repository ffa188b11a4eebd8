/*
 * Stores and maintains per-business allocation rules, each made of filter conditions and
 * allocation targets. Each rule can be created, edited, deleted, enabled or disabled, listed,
 * reordered, and matched against one lead. Creating and editing both go through
 * fillExpressionAndMemberInfo, which uses fillDesc to turn each condition into a display form.
 * That step also resolves user and department names, and saves both results as JSON text on the
 * rule entity. Listing parses that JSON back, so condition values and member names show as they
 * were when the rule was saved. Area, product line and updater names are looked up fresh on each
 * listing. The seq column orders rules: add places a new rule after the current maximum, and sort
 * rewrites seq as 0, 1, 2 … in the requested order.
 */
package cn.mirevo.crm.sal.conf.service.impl;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.conf.LeadsConfDto;
import cn.mirevo.crm.common.dto.conf.ProductLineDto;
import cn.mirevo.crm.common.dto.conf.ShuffleRuleMatchResult;
import cn.mirevo.crm.common.dto.conf.req.RuleSortReq;
import cn.mirevo.crm.common.dto.conf.req.ShuffleRuleReqDto;
import cn.mirevo.crm.common.dto.conf.resp.ShuffleRuleRespDto;
import cn.mirevo.crm.common.enums.LeadsFieldSysEnum;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.config.entity.LeadsShuffleRules;
import cn.mirevo.crm.dal.config.mapper.LeadsShuffleRulesMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.LeadsTag;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsTagMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.sal.conf.service.LeadsConfService;
import cn.mirevo.crm.sal.conf.service.LeadsShuffleRuleService;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.conf.service.RuleMatchService;
import cn.mirevo.crm.sal.conf.service.SysConfigService;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.ScrmTagService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public write method here runs in a transaction rolled back on any exception, so a failed
 * lookup or validation in the middle leaves no partial rule or partial reordering behind.
 */
@Service
public class LeadsShuffleRuleServiceImpl implements LeadsShuffleRuleService {

    private static final Logger log = LoggerFactory.getLogger(LeadsShuffleRuleServiceImpl.class);

    @Autowired
    ProductLineService productLineService;

    /**
     * Supplies the public rule number (num), the key that callers use in mod, delete, enable,
     * unEnable and sort instead of the database id.
     */
    @Autowired
    IdGen idGen;

    @Autowired
    LeadsShuffleRulesMapper leadsShuffleRulesMapper;

    @Autowired
    LeadsConfService leadsConfService;

    @Autowired
    ScrmUserService scrmUserService;

    @Autowired
    AreaService areaService;

    @Autowired
    ScrmChannelService scrmChannelService;

    @Autowired
    ScrmStageService scrmStageService;

    @Autowired
    ScrmTagService scrmTagService;

    @Autowired
    RawLeadsLibMapper rawLeadsLibMapper;

    @Autowired
    LeadsTagMapper leadsTagMapper;

    /**
     * Holds the matching logic itself; matchShuffleRules only prepares the lead and its tags for
     * it.
     */
    @Autowired
    RuleMatchService ruleMatchService;

    @Autowired
    SysConfigService sysConfigService;

    @Autowired
    NodeService nodeService;

    /**
     * The stored bizId and corpId come from the logged-in user, while the bizId argument is used
     * for the seq lookup and for the field configuration that validates conditions.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String add(Long bizId, ShuffleRuleReqDto shuffleRuleReqDto) {
        log.info("add: bizId:{}, reqDto:{}", bizId, shuffleRuleReqDto);
        // Request validation runs first, before any number is generated or any service is called.
        shuffleRuleReqDto.checkAdd();

        // New rules start enabled and not deleted; the product line number from the request is
        // turned into its internal id here.
        LeadsShuffleRules rule = LeadsShuffleRules.builder()
                .num(idGen.getNum())
                .bizId(LoginUtils.getCurrentUserBizId())
                .corpId(LoginUtils.getCurrentUserCorpId())
                .allocMode(shuffleRuleReqDto.getAllocMode())
                .logic(shuffleRuleReqDto.getLogic())
                .provinceId(shuffleRuleReqDto.getProvinceId())
                .cityId(shuffleRuleReqDto.getCityId())
                .productLineId(productLineService.getProductLineId(shuffleRuleReqDto.getProductLineNum()))
                .enable(1)
                .createBy(LoginUtils.getCurrentUserId())
                .updateBy(LoginUtils.getCurrentUserId())
                .createTime(new Date())
                .updateTime(new Date())
                .isDeleted(0)
                .build();

        // 规则优先级 默认插入末尾
        Integer maxSeq = leadsShuffleRulesMapper.getMaxSeq(bizId);
        // The new rule goes after the current last one: with existing seqs 0..4, getMaxSeq returns
        // 4 and the new rule gets 5. With no rules it returns null and the rule gets 0.
        maxSeq = maxSeq != null ? maxSeq + 1 : 0;
        rule.setSeq(maxSeq);

        // Must run before insert because it sets the expression and allocMemberInfo columns. If
        // any condition or user fails to resolve, it throws, and nothing is inserted.
        fillExpressionAndMemberInfo(bizId, shuffleRuleReqDto.getProductLineNum(), rule, shuffleRuleReqDto.getAims(), shuffleRuleReqDto.getExpressionList());

        leadsShuffleRulesMapper.insert(rule);
        // Returns the generated public number, not the database id.
        return rule.getNum();
    }

    /**
     * Converts one request condition into its stored form: a display label plus values replaced by
     * id/name objects. The label comes from the field configuration map. A missing or disabled
     * field is accepted only for channelId, stageId and tagIds, which get fixed labels; any other
     * such field aborts the save.
     */
    private ShuffleRuleRespDto.ExpressionRespDto fillDesc(ShuffleRuleReqDto.ExpressionReqDto reqDto, Map<String, LeadsConfDto> leadsConfMap) {

        LeadsConfDto leadsConfBaseDto = leadsConfMap.get(reqDto.getFieldName());

        ShuffleRuleRespDto.ExpressionRespDto respDto = new ShuffleRuleRespDto.ExpressionRespDto();
        respDto.setFieldName(reqDto.getFieldName());
        respDto.setOp(reqDto.getOp());
        respDto.setType(reqDto.getType());

        // 字段名称
        if (leadsConfBaseDto == null || leadsConfBaseDto.getIsEnable() == 0) {
            if (reqDto.getFieldName().equals("channelId")) {
                respDto.setName("渠道");
            } else if (reqDto.getFieldName().equals("stageId")) {
                respDto.setName("阶段");
            } else if (reqDto.getFieldName().equals("tagIds")) {
                respDto.setName("客户标签");
            } else {
                if (leadsConfBaseDto != null) {
                    // Separate messages for a field that exists but is disabled, which shows its
                    // configured name, and one that was never found, which shows the raw field
                    // name.
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, String.format("字段”%s“已删除或者关闭", leadsConfBaseDto.getName()));
                } else {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, String.format("字段”%s“未找到", reqDto.getFieldName()));
                }
            }
        } else {
            respDto.setName(leadsConfBaseDto.getName());
        }

        // 字段值
        if (reqDto.getFieldName().equals(LeadsFieldSysEnum.MARKET_USER_ID.getFieldName()) || LeadsFieldSysEnum.MARKET_USER_ID.getRelateFields().contains(reqDto.getFieldName())) {
            if (reqDto.getValue() != null) {
                String userNO = String.valueOf(reqDto.getValue());
                List<UserSimpleInfo> userSimpleInfoList = scrmUserService.getUserInfoByNums(Lists.newArrayList(userNO));
                // A single user number that resolves to nobody is rejected rather than stored with
                // an empty name.
                if (CollectionUtils.isEmpty(userSimpleInfoList)) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "找不到用户信息");
                }
                UserSimpleInfo userSimpleInfo = userSimpleInfoList.get(0);
                respDto.setValue(userSimpleInfo);
            } else if (reqDto.getValues() != null) {
                // The loosely typed values list is turned into a List<String> with a JSON round
                // trip so that it can be passed as user numbers.
                List<String> userNos = JSONArray.parseArray(JSONObject.toJSONString(reqDto.getValues()), String.class);
                List<UserSimpleInfo> userSimpleInfoList = scrmUserService.getUserInfoByNums(userNos);
                // Every number must resolve: for example, 3 numbers that return only 2 users fail
                // the size check and abort the save.
                if (CollectionUtils.isEmpty(userSimpleInfoList) || userSimpleInfoList.size() < userNos.size()) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "用户信息不正确");
                }
                // The stored list follows the order in which the user service returns users, not
                // the request order.
                respDto.setValues(Lists.newArrayList());
                for (UserSimpleInfo userSimpleInfo : userSimpleInfoList) {
                    respDto.getValues().add(userSimpleInfo);
                }
            }
        } else if (reqDto.getFieldName().equals(LeadsFieldSysEnum.AREA_ID.getFieldName())) {
            // Area fields check value for null first, so a non-null value wins over values. With
            // neither present, the stored condition has no value at all.
            if (reqDto.getValue() == null) {
                if (CollectionUtils.isNotEmpty(reqDto.getValues())) {
                    List<String> areaIds = JSONArray.parseArray(JSONObject.toJSONString(reqDto.getValues()), String.class);
                    // Area names are fetched in one batch; an id with no name gets a null name
                    // instead of causing an error.
                    Map<String, String> nameMap = areaService.getNames(areaIds);
                    respDto.setValues(Lists.newArrayList());
                    for (String areaId : areaIds) {
                        respDto.getValues().add(new StrIdAndNameDto(areaId, nameMap.get(areaId)));
                    }
                }
            } else {
                String areaId = String.valueOf(reqDto.getValue());
                respDto.setValue(new StrIdAndNameDto(areaId, areaService.getName(areaId)));
            }
        } else if (reqDto.getFieldName().equals("channelId")) {
            if (reqDto.getValue() != null) {
                String channelId = String.valueOf(reqDto.getValue());
                // Channels and stages are looked up one at a time, scoped by the logged-in user's
                // business id rather than the bizId argument.
                ChannelDto channelDto = scrmChannelService.getByNum(LoginUtils.getCurrentUserBizId(), channelId);
                respDto.setValue(channelDto);
            } else if (CollectionUtils.isNotEmpty(reqDto.getValues())) {
                List<String> channelIds = JSONArray.parseArray(JSONObject.toJSONString(reqDto.getValues()), String.class);
                respDto.setValues(Lists.newArrayList());
                for (String channelId : channelIds) {
                    ChannelDto channelDto = scrmChannelService.getByNum(LoginUtils.getCurrentUserBizId(), channelId);
                    respDto.getValues().add(channelDto);
                }
            }
        } else if (reqDto.getFieldName().equals("stageId")) {
            if (reqDto.getValue() != null) {
                // Stage ids are parsed as Long, so a non-numeric stage value fails with
                // NumberFormatException.
                Long stageId = Long.parseLong(String.valueOf(reqDto.getValue()));
                StageDto stageDto = scrmStageService.getById(LoginUtils.getCurrentUserBizId(), stageId);
                respDto.setValue(stageDto);
            } else if (CollectionUtils.isNotEmpty(reqDto.getValues())) {
                List<Long> stageIds = JSONArray.parseArray(JSONObject.toJSONString(reqDto.getValues()), Long.class);
                respDto.setValues(Lists.newArrayList());
                for (Long stageId : stageIds) {
                    StageDto stageDto = scrmStageService.getById(LoginUtils.getCurrentUserBizId(), stageId);
                    respDto.getValues().add(stageDto);
                }
            }
        } else if (reqDto.getFieldName().equals("tagIds")) {
            if (reqDto.getValue() != null) {
                String tagId = String.valueOf(reqDto.getValue());
                // Tag names are resolved per corp id, not per business id; an unknown tag id keeps
                // a null name.
                Map<String, String> nameMap = scrmTagService.getNameByIds(LoginUtils.getCurrentUserCorpId(), Lists.newArrayList(tagId));
                respDto.setValue(new StrIdAndNameDto(tagId, nameMap.get(tagId)));
            } else if (CollectionUtils.isNotEmpty(reqDto.getValues())) {
                List<String> tagIds = JSONArray.parseArray(JSONObject.toJSONString(reqDto.getValues()), String.class);
                Map<String, String> nameMap = scrmTagService.getNameByIds(LoginUtils.getCurrentUserCorpId(), tagIds);
                respDto.setValues(Lists.newArrayList());
                for (String tagId : tagIds) {
                    respDto.getValues().add(new StrIdAndNameDto(tagId, nameMap.get(tagId)));
                }
            }
        } else {
            // Any other configured field stores its value and values unchanged.
            respDto.setValue(reqDto.getValue());
            respDto.setValues(reqDto.getValues());
        }
        return respDto;
    }

    /**
     * Finds the rule by both bizId and num, so a number from another business is reported as not
     * found. The rule's seq, creator and creation time are left as they were.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String mod(Long bizId, ShuffleRuleReqDto shuffleRuleReqDto) {
        log.info("mod: bizId:{}, reqDto:{}", bizId, shuffleRuleReqDto);
        shuffleRuleReqDto.checkMod();

        LeadsShuffleRules existRule = leadsShuffleRulesMapper.selectOne(new QueryWrapper<LeadsShuffleRules>()
                .eq("biz_id", bizId)
                .eq("num", shuffleRuleReqDto.getNum()));
        if (existRule == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未找到规则配置");
        }

        existRule.setAllocMode(shuffleRuleReqDto.getAllocMode());
        existRule.setLogic(shuffleRuleReqDto.getLogic());
        existRule.setProvinceId(shuffleRuleReqDto.getProvinceId());
        existRule.setCityId(shuffleRuleReqDto.getCityId());
        existRule.setProductLineId(productLineService.getProductLineId(shuffleRuleReqDto.getProductLineNum()));
        // Saving an edit always re-enables the rule, even if it was disabled before.
        existRule.setEnable(1);

        fillExpressionAndMemberInfo(bizId, shuffleRuleReqDto.getProductLineNum(), existRule, shuffleRuleReqDto.getAims(), shuffleRuleReqDto.getExpressionList());

        existRule.setUpdateBy(LoginUtils.getCurrentUserId());
        existRule.setUpdateTime(new Date());
        // The entity has already been given the new expression and member JSON by the call above;
        // this single update writes them together with the edited fields.
        leadsShuffleRulesMapper.updateById(existRule);
        return existRule.getNum();
    }

    /**
     * Builds the two JSON snapshots stored on the rule. expression holds the resolved conditions.
     * allocMemberInfo holds, for each target, its days value plus users and departments as
     * number/name pairs.
     */
    private void fillExpressionAndMemberInfo(Long bizId, String productLineNum, LeadsShuffleRules rules, List<ShuffleRuleReqDto.AimDto> aimDtoList, List<ShuffleRuleReqDto.ExpressionReqDto> expressionReqDtoList) {
        /******************解析表达式[needStart]********************/
        List<ShuffleRuleRespDto.ExpressionRespDto> expressionRespDtos = Lists.newArrayList();
        // Collectors.toMap throws IllegalStateException if two configuration entries share a field
        // name, so field names must be unique for the business and product line.
        Map<String, LeadsConfDto> leadsConfMap = leadsConfService.listAll(bizId, productLineNum)
                .stream()
                .collect(Collectors.toMap(LeadsConfDto::getFieldName, Function.identity()));
        // A null or empty condition list is stored as an empty JSON array, not as null.
        if (CollectionUtils.isNotEmpty(expressionReqDtoList)) {
            for (ShuffleRuleReqDto.ExpressionReqDto expressionReqDto : expressionReqDtoList) {
                expressionRespDtos.add(fillDesc(expressionReqDto, leadsConfMap));
            }
        }
        // list later parses this string back with JSONObject.parseArray, so the element type must
        // stay ExpressionRespDto.
        rules.setExpression(JSONObject.toJSONString(expressionRespDtos));
        /******************解析表达式[needEnd]********************/


        /******************解析分配成员信息,并按照人员部门分别汇总[needStart]********************/
        List<ShuffleRuleRespDto.AimDto> aimDtos = Lists.newArrayList();
        // Sets remove duplicate numbers across all targets, so each user and department is
        // resolved once in a single batch.
        Set<String> userNoSet = Sets.newHashSet();
        Set<String> deptNoSet = Sets.newHashSet();
        // aimDtoList is iterated directly here and again below, so it must not be null.
        for (ShuffleRuleReqDto.AimDto aimDto : aimDtoList) {
            if (CollectionUtils.isNotEmpty(aimDto.getUserIds())) {
                userNoSet.addAll(aimDto.getUserIds());
            }
            if (CollectionUtils.isNotEmpty(aimDto.getDeptIds())) {
                deptNoSet.addAll(aimDto.getDeptIds());
            }
        }
        // A user number that is not returned is simply missing from this map; the target then
        // keeps the number with a null name.
        Map<String, UserSimpleInfo> userMap = scrmUserService.getUserInfoByNums(userNoSet)
                .stream()
                .collect(Collectors.toMap(UserSimpleInfo::getNum, Function.identity()));

        // Departments take two lookups: department number to internal id, then id to full name.
        Map<String, Long> deptNumIdMap = nodeService.getIdByNums(bizId, deptNoSet);
        Map<Long, String> deptIdNameMap = nodeService.getFullNameByIds(bizId, deptNumIdMap.values());


        // A second pass keeps the request order of targets and of users and departments within
        // each target; only the names come from the maps built above.
        for (ShuffleRuleReqDto.AimDto aimDto : aimDtoList) {
            aimDtos.add(
                    ShuffleRuleRespDto.AimDto.builder()
                            .days(aimDto.getDays())
                            .users(CollectionUtils.emptyIfNull(aimDto.getUserIds()).stream().map(userId -> {
                                UserSimpleInfo userSimpleInfo = userMap.get(userId);
                                return new StrIdAndNameDto(userId, userSimpleInfo != null ? userSimpleInfo.getName() : null);
                            }).collect(Collectors.toList()))
                            .departments(CollectionUtils.emptyIfNull(aimDto.getDeptIds()).stream().map(deptNum -> {
                                Long deptId = deptNumIdMap.get(deptNum);
                                String deptName = deptIdNameMap.get(deptId);
                                return new StrIdAndNameDto(deptNum, deptName);
                            }).collect(Collectors.toList()))
                            .build()
            );
        }
        String memberInfoJson = JSONObject.toJSONString(aimDtos);
        log.info("fillExpressionAndMemberInfo: bizId:{}, memberInfoJson:{}",bizId, memberInfoJson);
        // The same JSON that is logged is what gets stored.
        rules.setAllocMemberInfo(memberInfoJson);
        /******************解析分配成员信息,并按照人员部门分别汇总[needEnd]********************/
    }

    /**
     * Uses the same bizId and num lookup as mod. Other rules keep their seq values, so gaps left
     * by a deletion remain until sort renumbers them; list still orders correctly because it only
     * compares seqs.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(Long bizId, String num) {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num is null");
        Preconditions.checkArgument(bizId != null, "bizId is null");

        LeadsShuffleRules existRule = leadsShuffleRulesMapper.selectOne(new QueryWrapper<LeadsShuffleRules>()
                .eq("biz_id", bizId)
                .eq("num", num));
        if (existRule == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未找到规则配置");
        }

        leadsShuffleRulesMapper.deleteById(existRule.getId());
    }

    /**
     * Changes only the enable flag and the audit fields; the conditions and targets are not
     * resolved again.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void enable(Long bizId, String num) {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num is null");
        Preconditions.checkArgument(bizId != null, "bizId is null");

        LeadsShuffleRules existRule = leadsShuffleRulesMapper.selectOne(new QueryWrapper<LeadsShuffleRules>()
                .eq("biz_id", bizId)
                .eq("num", num));
        if (existRule == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未找到规则配置");
        }
        existRule.setEnable(1);
        existRule.setUpdateBy(LoginUtils.getCurrentUserId());
        existRule.setUpdateTime(new Date());
        leadsShuffleRulesMapper.updateById(existRule);
    }

    /**
     * Mirror of enable, setting the flag to 0.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void unEnable(Long bizId, String num) {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num is null");
        Preconditions.checkArgument(bizId != null, "bizId is null");

        LeadsShuffleRules existRule = leadsShuffleRulesMapper.selectOne(new QueryWrapper<LeadsShuffleRules>()
                .eq("biz_id", bizId)
                .eq("num", num));
        if (existRule == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未找到规则配置");
        }
        existRule.setEnable(0);
        existRule.setUpdateBy(LoginUtils.getCurrentUserId());
        existRule.setUpdateTime(new Date());
        leadsShuffleRulesMapper.updateById(existRule);
    }

    /**
     * Returns only rules whose product line appears in productLineService.getProductMap(). Results
     * are ordered by seq ascending in memory: stored seqs 2, 0, 1 come back in the order 0, 1, 2.
     */
    @Override
    public List<ShuffleRuleRespDto> list(Long bizId) {
        Map<Long, ProductLineDto> productLineDtoMap = productLineService.getProductMap();
        Set<Long> productLineIds = productLineDtoMap.keySet();

        List<LeadsShuffleRules> rulesList = leadsShuffleRulesMapper.selectList(new QueryWrapper<LeadsShuffleRules>()
                .eq("biz_id", bizId)
                .in("product_line_id", productLineIds));

        rulesList.sort(
                (a, b) -> {
                    return Integer.compare(a.getSeq(), b.getSeq());
                }
        );

        List<ShuffleRuleRespDto> result = Lists.newArrayList();
        // Updater names are fetched in one batch for all rules before the loop.
        Map<Long, String> userNameMap = scrmUserService.getNameByIds(rulesList.stream().map(LeadsShuffleRules::getUpdateBy).collect(Collectors.toList()));

        for (LeadsShuffleRules rule : rulesList) {
            // Conditions and targets come from the JSON saved at add/mod time, so the user,
            // channel, stage and tag names shown are those from save time.
            ShuffleRuleRespDto respDto = ShuffleRuleRespDto.builder()
                    .num(rule.getNum())
                    .allocMode(rule.getAllocMode())
                    .enable(rule.getEnable())
                    .logic(rule.getLogic())
                    .provinceId(rule.getProvinceId())
                    .cityId(rule.getCityId())
                    .seq(rule.getSeq())
                    .updateTime(rule.getUpdateTime().getTime())
                    .expressionList(JSONObject.parseArray(rule.getExpression(), ShuffleRuleRespDto.ExpressionRespDto.class))
                    .aims(JSONObject.parseArray(rule.getAllocMemberInfo(), ShuffleRuleRespDto.AimDto.class))
                    .updateByName(userNameMap.get(rule.getUpdateBy()))
                    .build();

            // Province and city names, unlike the stored JSON, are looked up live for each rule.
            if (rule.getProvinceId() != null) {
                respDto.setProvinceName(areaService.getName(rule.getProvinceId()));
            }
            if (rule.getCityId() != null) {
                respDto.setCityName(areaService.getName(rule.getCityId()));
            }

            // The query above limits rules to keys of this same map, so each rule's product line
            // is present in it.
            ProductLineDto productLineDto = productLineDtoMap.get(rule.getProductLineId());
            respDto.setProductLine(new StrIdAndNameDto(productLineDto.getNum(), productLineDto.getName()));

            result.add(respDto);
        }

        return result;
    }

    /**
     * Expects the complete ordering of all rules in scope. The count must equal the number of
     * rules found, and each number must exist. Seq is then reassigned from 0 in request order:
     * ["B","A","C"] gives B=0, A=1, C=2. An unknown number throws, and the transaction undoes any
     * seqs already written.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void sort(Long bizId, RuleSortReq sortReq) {
        // An empty or null ordering is rejected before any query runs.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(sortReq.getRuleNums()), "规则编号为空");
        Map<Long, ProductLineDto> productLineDtoMap = productLineService.getProductMap();
        Set<Long> productLineIds = productLineDtoMap.keySet();
        List<LeadsShuffleRules> rulesList = leadsShuffleRulesMapper.selectList(new QueryWrapper<LeadsShuffleRules>()
                .eq("biz_id", bizId)
                .in("product_line_id", productLineIds));
        Preconditions.checkArgument(rulesList.size() == sortReq.getRuleNums().size(), "规则数量不匹配");
        // Collectors.toMap throws if two rules in scope share a num.
        Map<String, LeadsShuffleRules> ruleMap = rulesList.stream().collect(Collectors.toMap(LeadsShuffleRules::getNum, Function.identity()));
        int seq = 0;
        for (String ruleNum : sortReq.getRuleNums()) {
            LeadsShuffleRules rules = ruleMap.get(ruleNum);
            if (rules == null) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未找到规则");
            }
            rules.setSeq(seq ++);
            rules.setUpdateBy(LoginUtils.getCurrentUserId());
            rules.setUpdateTime(new Date());
            leadsShuffleRulesMapper.updateById(rules);
        }

    }

    /**
     * Loads the raw lead, copies its properties into a LeadsLib, collects its tag ids, and hands
     * all of this to RuleMatchService for the actual matching.
     */
    @Override
    public ShuffleRuleMatchResult matchShuffleRules(Long bizId, Long leadsId) {
        RawLeadsLib rawLeadsLib = rawLeadsLibMapper.selectById(leadsId);
        LeadsLib leadsLib = new LeadsLib();
        // Spring's BeanUtils copies only properties whose names and types match, and it rejects a
        // null source, so an unknown leadsId fails here.
        BeanUtils.copyProperties(rawLeadsLib, leadsLib);
        List<String> tagIds = Collections.emptyList();
        // Tags are looked up by the logged-in user's business id, not the bizId argument. A lead
        // without tags passes an empty list, never null.
        List<LeadsTag> tagList = leadsTagMapper.getByLeasIds(LoginUtils.getCurrentUserBizId(), Collections.singleton(leadsId));
        if (CollectionUtils.isNotEmpty(tagList)) {
            tagIds = tagList.stream().map(LeadsTag::getTagId).collect(Collectors.toList());
        }
        return ruleMatchService.matchShuffleRules(bizId, leadsLib, tagIds);
    }
}
