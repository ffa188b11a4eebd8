/*
 * Manages lead allocation rules for one business: adding, editing, deleting, enabling, disabling,
 * listing and reordering rule rows through LeadsAllocRulesMapper, and matching a lead against
 * those rules. Every add or edit goes through fillExpressionAndMemberInfo. It turns request
 * expressions into JSON with display names via fillDesc, and it resolves target users or
 * departments into member JSON plus a list of numeric ids. On edit, isChanged compares the request
 * with the stored row before that row is overwritten. The Redis allocation key is rebuilt only
 * when a change was found and the key already exists. Rules are ordered by seq: add appends after
 * the current maximum, and sort rewrites seq as a dense 0-based sequence.
 */
package cn.mirevo.crm.sal.conf.service.impl;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.conf.AllocRuleMatchResult;
import cn.mirevo.crm.common.dto.conf.LeadsConfDto;
import cn.mirevo.crm.common.dto.conf.ProductLineDto;
import cn.mirevo.crm.common.dto.conf.req.AllocRuleReqDto;
import cn.mirevo.crm.common.dto.conf.req.RuleSortReq;
import cn.mirevo.crm.common.dto.conf.resp.AllocMemberInfoDto;
import cn.mirevo.crm.common.dto.conf.resp.AllocRuleRespDto;
import cn.mirevo.crm.common.enums.AllocAimType;
import cn.mirevo.crm.common.enums.AllocMode;
import cn.mirevo.crm.common.enums.LeadsFieldSysEnum;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.config.entity.LeadsAllocRules;
import cn.mirevo.crm.dal.config.mapper.LeadsAllocRulesMapper;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.LeadsTag;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTagMapper;
import cn.mirevo.crm.sal.conf.service.LeadsAllocRuleService;
import cn.mirevo.crm.sal.conf.service.LeadsConfService;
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
import com.kuaike.scrm.common.service.ScrmSkuService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.ScrmTagService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;
import com.kuaike.scrm.common.service.dto.resp.SpuSimpleInfoResp;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose fields are only injected collaborators, so no state is kept between calls;
 * rule state lives in the database rows and in the Redis keys handled by LeadsAllocRedisSupport.
 */
@Slf4j
@Service
public class LeadsAllocRuleServiceImpl implements LeadsAllocRuleService {

    /**
     * Turns product line numbers into ids and supplies the product line map that list and sort use
     * to limit rules to known product lines.
     */
    @Autowired
    ProductLineService productLineService;

    /**
     * Generates the external rule number that callers receive and that every later lookup pairs
     * with bizId.
     */
    @Autowired
    IdGen idGen;

    @Autowired
    LeadsAllocRulesMapper leadsAllocRulesMapper;

    @Autowired
    LeadsConfService leadsConfService;

    @Autowired
    ScrmUserService scrmUserService;

    @Autowired
    NodeService nodeService;

    @Autowired
    ScrmChannelService scrmChannelService;

    @Autowired
    ScrmStageService scrmStageService;

    @Autowired
    ScrmTagService scrmTagService;

    @Autowired
    AreaService areaService;

    @Autowired
    LeadsLibMapper leadsLibMapper;

    @Autowired
    LeadsTagMapper leadsTagMapper;

    @Autowired
    RuleMatchService ruleMatchService;

    @Autowired
    SysConfigService sysConfigService;

    /**
     * Manages each rule's allocation key in Redis; mod checks whether a key exists before deciding
     * to rebuild it.
     */
    @Autowired
    private LeadsAllocRedisSupport leadsAllocRedisSupport;

    @Autowired
    private ScrmSkuService scrmSkuService;

    @Autowired
    private CustomerLibMapper customerLibMapper;

    /**
     * Creates an enabled rule placed after the business's current highest seq and returns its
     * generated number, not its database id; province and city are copied from the request here,
     * although mod always clears them.
     */
    @Override
    public String add(Long bizId, AllocRuleReqDto allocRuleReqDto) {
        log.info("add: bizId:{}, allocRuleReqDto:{}", bizId, allocRuleReqDto);
        // Validation is delegated to the request DTO before any id is generated or any lookup
        // runs.
        allocRuleReqDto.checkAdd();

        // bizId, corpId and the creator are taken from the logged-in user; the bizId argument is
        // used only for the seq lookup and the member and field lookups.
        LeadsAllocRules rule = LeadsAllocRules.builder()
                .num(idGen.getNum())
                .allocMode(allocRuleReqDto.getAllocMode())
                .logic(allocRuleReqDto.getLogic())
                .provinceId(allocRuleReqDto.getProvinceId())
                .cityId(allocRuleReqDto.getCityId())
                .productLineId(productLineService.getProductLineId(allocRuleReqDto.getProductLineNum()))
                .enable(1)
                .bizId(LoginUtils.getCurrentUserBizId())
                .corpId(LoginUtils.getCurrentUserCorpId())
                .createBy(LoginUtils.getCurrentUserId())
                .updateBy(LoginUtils.getCurrentUserId())
                .createTime(new Date())
                .updateTime(new Date())
                .isDeleted(0)
                .build();

        // An absent or empty ratio list is stored as an empty string, not as a JSON array; list
        // and isChanged both parse this column back.
        if (CollectionUtils.isNotEmpty(allocRuleReqDto.getRatio())) {
            rule.setAllocMemberRatio(JSONObject.toJSONString(allocRuleReqDto.getRatio()));
        } else {
            rule.setAllocMemberRatio("");
        }

        if (CollectionUtils.isNotEmpty(allocRuleReqDto.getAreaCodes())) {
            rule.setAreaCode(JSONObject.toJSONString(allocRuleReqDto.getAreaCodes()));
        } else {
            rule.setAreaCode("");
        }

        // Seq starts at 0: with no rules getMaxSeq yields null and the first rule gets 0, and with
        // a highest seq of 4 the new rule gets 5.
        Integer maxSeq = leadsAllocRulesMapper.getMaxSeq(bizId);
        maxSeq = maxSeq != null ? maxSeq + 1 : 0;
        rule.setSeq(maxSeq);

        // Fills the expression and member JSON on the entity before insert; the returned id list
        // is used only by mod.
        fillExpressionAndMemberInfo(bizId, allocRuleReqDto.getProductLineNum(), rule, allocRuleReqDto.getMemberIds(), allocRuleReqDto.getMemberType(), allocRuleReqDto.getExpressionList());
        leadsAllocRulesMapper.insert(rule);
        return rule.getNum();
    }

    /**
     * Overwrites the rule found by bizId and number, re-enables it and returns its number; throws
     * BusinessException when the business has no such rule.
     */
    @Override
    public String mod(Long bizId, AllocRuleReqDto allocRuleReqDto) {
        log.info("mod: bizId:{},  allocRuleReqDto:{}", bizId, allocRuleReqDto);
        allocRuleReqDto.checkMod();

        QueryWrapper<LeadsAllocRules> queryWrapper = new QueryWrapper<LeadsAllocRules>()
                .eq("biz_id", bizId)
                .eq("num", allocRuleReqDto.getNum());
        LeadsAllocRules existRule = leadsAllocRulesMapper.selectOne(queryWrapper);
        if (existRule == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"未找到规则配置");
        }

        log.info("mod existRule:{}", existRule);

        // Must run before fillExpressionAndMemberInfo overwrites memberType and member info,
        // because it compares against the stored values. It is also the only place the rule's
        // allocMode is written; when no change is reported, the stored mode already equals the
        // requested one.
        boolean changed = isChanged(allocRuleReqDto, existRule);

        existRule.setLogic(allocRuleReqDto.getLogic());
        // Saving an edit always re-enables the rule, even one that was disabled.
        existRule.setEnable(1);
        existRule.setProductLineId(productLineService.getProductLineId(allocRuleReqDto.getProductLineNum()));

        // Returns the numeric user or node ids the rule now targets; these feed the Redis rebuild
        // below.
        List<Long> memberIds = fillExpressionAndMemberInfo(bizId, allocRuleReqDto.getProductLineNum(), existRule,
                allocRuleReqDto.getMemberIds(), allocRuleReqDto.getMemberType(), allocRuleReqDto.getExpressionList());

        existRule.setUpdateBy(LoginUtils.getCurrentUserId());
        existRule.setUpdateTime(new Date());

        // Province and city are cleared on every edit, so after an edit the location is kept only
        // in areaCode.
        existRule.setProvinceId("");

        existRule.setCityId("");

        if (CollectionUtils.isNotEmpty(allocRuleReqDto.getAreaCodes())) {
            existRule.setAreaCode(JSONObject.toJSONString(allocRuleReqDto.getAreaCodes()));
        } else {
            existRule.setAreaCode("");
        }

        if (CollectionUtils.isNotEmpty(allocRuleReqDto.getRatio())) {
            existRule.setAllocMemberRatio(JSONObject.toJSONString(allocRuleReqDto.getRatio()));
        } else {
            existRule.setAllocMemberRatio("");
        }

        leadsAllocRulesMapper.updateById(existRule);

        // The key is rebuilt only if it already exists and isChanged found a difference; a rule
        // with no key stays without one, and an unchanged rule keeps its key as it is.
        if (leadsAllocRedisSupport.exist(bizId, existRule.getId())) {
            if (changed) {
                log.info("mod redisAllocIds has change, need repair");
                leadsAllocRedisSupport.setRedisAllocKey(bizId, existRule.getId(), memberIds, allocRuleReqDto.getAllocMode(), allocRuleReqDto.getRatio());
            }
        }
        return existRule.getNum();
    }


    /**
     * Reports whether the request changes who receives leads or how: allocation mode, member type,
     * the set of member numbers, or the per-member ratios in ratio mode. The checks are exclusive,
     * so the first difference found decides. A differing mode or type is also copied into
     * existRule. Example: stored members [u1,u2] against request users [u2] gives sizes 2 and 1,
     * so the result is true. A request of [u2,u1] passes both size and containment and falls
     * through to the ratio check.
     */
    private boolean isChanged(AllocRuleReqDto allocRuleReqDto, LeadsAllocRules existRule) {
        boolean changed = false;
        if (allocRuleReqDto.getAllocMode() != existRule.getAllocMode()) {
            existRule.setAllocMode(allocRuleReqDto.getAllocMode());
            changed = true;
        } else if (allocRuleReqDto.getMemberType() != existRule.getMemberType()) {
            existRule.setMemberType(allocRuleReqDto.getMemberType());
            changed = true;
        } else {

            // Stored member info holds users and departments in one list, so the request's user
            // and department numbers are merged below before the two are compared.
            List<AllocMemberInfoDto> allocMemberInfos = JSONObject.parseArray(existRule.getAllocMemberInfo(), AllocMemberInfoDto.class);
            List<String> memberIds = allocMemberInfos.stream().map(StrIdAndNameDto::getId).collect(Collectors.toList());

            List<String> reqMemberIds = Lists.newArrayList();
            for (AllocRuleReqDto.AimDto aimDto : allocRuleReqDto.getMemberIds()) {
                if (CollectionUtils.isNotEmpty(aimDto.getUserIds())) {
                    reqMemberIds.addAll(aimDto.getUserIds());
                }
                if (CollectionUtils.isNotEmpty(aimDto.getDeptIds())) {
                    reqMemberIds.addAll(aimDto.getDeptIds());
                }
            }

            // Size plus one-way containment stands in for set equality, and duplicates in the
            // request count toward size. Example: request [u1,u1] against stored [u1,u2] fails
            // containment, and request [u1,u1] against stored [u1] fails on size.
            if (reqMemberIds.size() != memberIds.size() ||
                    !Sets.newHashSet(reqMemberIds).containsAll(Sets.newHashSet(memberIds))) {
                changed = true;
            }else if(allocRuleReqDto.getAllocMode() == AllocMode.RATIO.getValue()){
                // Ratios are compared position by position over the stored list's length, so
                // reordering the same ratios counts as a change; when the stored column parses to
                // null, no ratio difference is reported.
                List<Integer> existMemberRatio = JSONObject.parseArray(existRule.getAllocMemberRatio(), Integer.class);
                if (existMemberRatio != null) {
                    List<Integer> allocMemberRatio = allocRuleReqDto.getRatio();
                    for (int i = 0; i < existMemberRatio.size(); i++) {
                        if (!allocMemberRatio.get(i).equals(existMemberRatio.get(i))) {
                            changed = true;
                            break;
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Guava Preconditions throw IllegalArgumentException for a blank number or a null bizId before
     * any query runs; a missing rule raises BusinessException.
     */
    @Override
    public void delete(Long bizId, String num) {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num is null");
        Preconditions.checkArgument(bizId != null, "bizId is null");

        QueryWrapper<LeadsAllocRules> queryWrapper = new QueryWrapper<LeadsAllocRules>()
                .eq("biz_id", bizId)
                .eq("num", num);
        LeadsAllocRules existRule = leadsAllocRulesMapper.selectOne(queryWrapper);
        if (existRule == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"未找到规则配置");
        }

        // Deletes by primary id, so the bizId-scoped lookup above is what keeps the delete within
        // the business.
        leadsAllocRulesMapper.deleteById(existRule.getId());
    }

    /**
     * Writes enable 1 and stamps the current user and time; follows the same lookup-then-update
     * pattern as unEnable, which writes 0.
     */
    @Override
    public void enable(Long bizId, String num) {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num is null");
        Preconditions.checkArgument(bizId != null, "bizId is null");

        QueryWrapper<LeadsAllocRules> queryWrapper = new QueryWrapper<LeadsAllocRules>()
                .eq("biz_id", bizId)
                .eq("num", num);
        LeadsAllocRules existRule = leadsAllocRulesMapper.selectOne(queryWrapper);
        if (existRule == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"未找到规则配置");
        }

        existRule.setEnable(1);
        existRule.setUpdateBy(LoginUtils.getCurrentUserId());
        existRule.setUpdateTime(new Date());

        leadsAllocRulesMapper.updateById(existRule);
    }

    /**
     * Disabling keeps the row, so the rule still appears in list and keeps its seq.
     */
    @Override
    public void unEnable(Long bizId, String num) {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num is null");
        Preconditions.checkArgument(bizId != null, "bizId is null");

        QueryWrapper<LeadsAllocRules> queryWrapper = new QueryWrapper<LeadsAllocRules>()
                .eq("biz_id", bizId)
                .eq("num", num);
        LeadsAllocRules existRule = leadsAllocRulesMapper.selectOne(queryWrapper);
        if (existRule == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"未找到规则配置");
        }

        existRule.setEnable(0);
        existRule.setUpdateBy(LoginUtils.getCurrentUserId());
        existRule.setUpdateTime(new Date());

        leadsAllocRulesMapper.updateById(existRule);
    }

    /**
     * Returns the business's rules on known product lines, ordered by seq, with JSON columns
     * parsed back into objects and ids replaced by names. Updater names come from one batched
     * lookup over every rule's updateBy id.
     */
    @Override
    public List<AllocRuleRespDto> list(Long bizId) {
        Map<Long, ProductLineDto> productLineDtoMap = productLineService.getProductMap();
        Set<Long> productLineIds = productLineDtoMap.keySet();
        QueryWrapper<LeadsAllocRules> queryWrapper = new QueryWrapper<LeadsAllocRules>()
                .eq("biz_id", bizId)
                .in("product_line_id", productLineIds);
        List<LeadsAllocRules> rulesList = leadsAllocRulesMapper.selectList(queryWrapper);
        // Sorted in memory by ascending seq, which matches the order that sort writes.
        rulesList.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));
        List<AllocRuleRespDto> result = Lists.newArrayList();
        Map<Long, String> userNameMap = scrmUserService.getNameByIds(rulesList.stream().map(LeadsAllocRules::getUpdateBy).collect(Collectors.toList()));
        for (LeadsAllocRules rule : rulesList) {
            // updateTime is sent as epoch milliseconds; the expression, member and ratio columns
            // are parsed from the JSON strings written by fillExpressionAndMemberInfo, add and
            // mod.
            AllocRuleRespDto respDto = AllocRuleRespDto.builder()
                    .num(rule.getNum())
                    .allocMode(rule.getAllocMode())
                    .enable(rule.getEnable())
                    .logic(rule.getLogic())
                    .provinceId(rule.getProvinceId())
                    .cityId(rule.getCityId())
                    .updateTime(rule.getUpdateTime().getTime())
                    .memberType(rule.getMemberType())
                    .expressionList(JSONObject.parseArray(rule.getExpression(), AllocRuleRespDto.ExpressionRespDto.class))
                    .memberList(JSONObject.parseArray(rule.getAllocMemberInfo(), AllocMemberInfoDto.class))
                    .ratio(JSONObject.parseArray(rule.getAllocMemberRatio(), Integer.class))
                    .updateByName(userNameMap.get(rule.getUpdateBy()))
                    .seq(rule.getSeq())
                    .build();

            // Each area branch replaces the list instead of adding to it, so areaCode wins over
            // city and city wins over province. Example: a rule with both province and city shows
            // only the city, and a rule with areaCode shows only those codes.
            if(StringUtils.isNotBlank(rule.getProvinceId())){
                respDto.setAreas(Lists.newArrayList(new StrIdAndNameDto(rule.getProvinceId(), areaService.getName(rule.getProvinceId()))));
            }
            if(StringUtils.isNotBlank(rule.getCityId())){
                respDto.setAreas(Lists.newArrayList(new StrIdAndNameDto(rule.getCityId(), areaService.getName(rule.getCityId()))));
            }
            if(StringUtils.isNotBlank(rule.getAreaCode())){
                List<StrIdAndNameDto> areas = Lists.newArrayList();
                List<String> areaCodes = JSONObject.parseArray(rule.getAreaCode(), String.class);
                // Full names are fetched in one call; a code with no name keeps its id and gets a
                // null name.
                Map<String, String> areaMap = areaService.getFullNames(areaCodes);
                areaCodes.forEach(areaId -> {
                    areas.add(new StrIdAndNameDto(areaId, areaMap.get(areaId)));
                });
                respDto.setAreas(areas);
            }

            // The null check skips the product line when the map has no entry for the rule's id.
            ProductLineDto productLineDto = productLineDtoMap.get(rule.getProductLineId());
            if(Objects.nonNull(productLineDto)){
                respDto.setProductLine(new StrIdAndNameDto(productLineDto.getNum(), productLineDto.getName()));
            }

            result.add(respDto);
        }

        return result;
    }

    /**
     * Converts one request expression into its stored form. It copies field, operator and type,
     * picks a display name, and replaces raw values with looked-up objects so the stored JSON
     * carries names. The name comes from the field config when that entry exists and is enabled,
     * and otherwise from a fixed set of built-in fields. Any other field throws, and the message
     * tells a deleted or disabled configured field apart from an unknown one.
     */
    private AllocRuleRespDto.ExpressionRespDto fillDesc(AllocRuleReqDto.ExpressionReqDto reqDto, Map<String, LeadsConfDto> leadsConfMap){
        LeadsConfDto leadsConfBaseDto =  leadsConfMap.get(reqDto.getFieldName());
        // 根据字段名称填充描述
        AllocRuleRespDto.ExpressionRespDto respDto = new AllocRuleRespDto.ExpressionRespDto();
        respDto.setFieldName(reqDto.getFieldName());
        respDto.setOp(reqDto.getOp());
        respDto.setType(reqDto.getType());
        if (leadsConfBaseDto != null && leadsConfBaseDto.getIsEnable() != 0) {
            respDto.setName(leadsConfBaseDto.getName());
        } else if (reqDto.getFieldName().equals("channelId")) {
            respDto.setName("渠道");
        } else if (reqDto.getFieldName().equals("stageId")) {
            respDto.setName("阶段");
        } else if (reqDto.getFieldName().equals("tagIds")) {
            respDto.setName("客户标签");
        } else if (reqDto.getFieldName().equals("orderAmount")) {
            respDto.setName("订单金额");
        } else if (reqDto.getFieldName().equals("spuNo")) {
            respDto.setName("购买商品");
        } else if (reqDto.getFieldName().equals("orderTime")) {
            respDto.setName("下单时间");
        } else {
            if(leadsConfBaseDto != null){
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, String.format("字段”%s“已删除或者关闭", leadsConfBaseDto.getName()));
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, String.format("字段”%s“未找到", reqDto.getFieldName()));

        }

        // Market user values are user numbers. A single value must resolve to a user, and a list
        // must resolve to at least as many users as numbers given; otherwise the whole save fails.
        if (reqDto.getFieldName().equals(LeadsFieldSysEnum.MARKET_USER_ID.getFieldName())) {
            if (reqDto.getValue() != null) {
                String userNO = String.valueOf(reqDto.getValue());
                List<UserSimpleInfo> userSimpleInfoList = scrmUserService.getUserInfoByNums(Lists.newArrayList(userNO));
                if (CollectionUtils.isEmpty(userSimpleInfoList)) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "找不到用户信息");
                } else {
                    UserSimpleInfo userSimpleInfo = userSimpleInfoList.get(0);
                    respDto.setValue(userSimpleInfo);
                }
            } else if (reqDto.getValues() != null) {
                // Values go through a JSON round trip to turn a list of mixed element types into
                // strings; the area, channel, tag and stage branches do the same.
                List<String> userNos = JSONArray.parseArray(JSONObject.toJSONString(reqDto.getValues()), String.class);
                List<UserSimpleInfo> userSimpleInfoList = scrmUserService.getUserInfoByNums(userNos);
                if(CollectionUtils.isEmpty(userSimpleInfoList) || userSimpleInfoList.size() < userNos.size()){
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "用户信息不正确");
                }

                respDto.setValues(Lists.newArrayList());
                // Users are stored in the order the user service returns them, not in the request
                // order.
                for(UserSimpleInfo userSimpleInfo : userSimpleInfoList){
                    respDto.getValues().add(userSimpleInfo);
                }
            }

        } else if (reqDto.getFieldName().equals(LeadsFieldSysEnum.AREA_ID.getFieldName()) || LeadsFieldSysEnum.AREA_ID.getRelateFields().contains(reqDto.getFieldName())) {
            // This branch also covers the area field's related fields; when value is null and
            // values is empty, neither is set and the stored expression has no value.
            if (reqDto.getValue() == null) {
                if (CollectionUtils.isNotEmpty(reqDto.getValues())) {
                    List<String> areaIds = JSONArray.parseArray(JSONObject.toJSONString(reqDto.getValues()), String.class);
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
                // One lookup per channel, keyed by the logged-in user's business rather than the
                // bizId argument.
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
                // Stage values are parsed as Long, so a non-numeric value throws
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
                // Tags are looked up under the current user's corp id; a tag with no name found
                // keeps its id and gets a null name.
                Map<String, String> nameMap = scrmTagService.getNameByIds(LoginUtils.getCurrentUserCorpId(),
                        Lists.newArrayList(tagId));
                respDto.setValue(new StrIdAndNameDto(tagId, nameMap.get(tagId)));
            } else if (CollectionUtils.isNotEmpty(reqDto.getValues())) {
                List<String> tagIds = JSONArray.parseArray(JSONObject.toJSONString(reqDto.getValues()), String.class);
                Map<String, String> nameMap = scrmTagService.getNameByIds(LoginUtils.getCurrentUserCorpId(), tagIds);
                respDto.setValues(Lists.newArrayList());
                for (String tagId : tagIds) {
                    respDto.getValues().add(new StrIdAndNameDto(tagId, nameMap.get(tagId)));
                }
            }
        } else if (reqDto.getFieldName().equals("spuNo")) {
            if (reqDto.getValue() != null) {
                String productId = String.valueOf(reqDto.getValue());
                SpuSimpleInfoResp spuSimpleInfoResp = null;
                try {
                    // 报错的话, 传前端提示
                    spuSimpleInfoResp = scrmSkuService.querySpuSimpleInfo(LoginUtils.getCurrentUserBizId(), productId);
                } catch (Exception ex) {
                    // The whole exception goes to the log, while only its message is wrapped in
                    // the BusinessException.
                    log.info("bizId:{},productId:{} querySpuSimpleInfo发生异常:", LoginUtils.getCurrentUserBizId(), productId, ex);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, ex.getMessage());
                }
                respDto.setValue(spuSimpleInfoResp);
            }
        } else {
            // Any other field, such as a plain text or number field, keeps its raw value and
            // values as sent.
            respDto.setValue(reqDto.getValue());
            respDto.setValues(reqDto.getValues());
        }
        return  respDto;
    }

    /**
     * Writes the expression JSON, memberType and member info JSON onto the given entity. It
     * returns the numeric ids to allocate to: user ids for USER type (direct users plus department
     * members, without repeating direct users), node ids for DEPT type, and an empty list for any
     * other type. Field config for the product line is loaded once and keyed by field name for
     * fillDesc.
     */
    private List<Long> fillExpressionAndMemberInfo(Long bizId, String productLineNum, LeadsAllocRules rules, List<AllocRuleReqDto.AimDto> aimDtoList,
                                                   int memberType, List<AllocRuleReqDto.ExpressionReqDto> expressionReqDtoList) {
        List<AllocRuleRespDto.ExpressionRespDto> expressionRespDtos = Lists.newArrayList();
        // Collectors.toMap has no merge function here, so two config entries with the same field
        // name throw IllegalStateException.
        Map<String, LeadsConfDto> leadsConfMap = leadsConfService.listAll(bizId, productLineNum).stream().collect(Collectors.toMap(LeadsConfDto::getFieldName, Function.identity()));
        if (CollectionUtils.isNotEmpty(expressionReqDtoList)) {
            for (AllocRuleReqDto.ExpressionReqDto expressionReqDto : expressionReqDtoList) {
                expressionRespDtos.add(fillDesc(expressionReqDto, leadsConfMap));
            }
        }
        // With no expressions, the column holds an empty JSON array.
        rules.setExpression(JSONObject.toJSONString(expressionRespDtos));
        rules.setMemberType(memberType);

        // 填充成员信息
        if (memberType == AllocAimType.USER.getValue()) {
            List<AllocMemberInfoDto> aimDtos = Lists.newArrayList();
            Set<String> userNoSet = Sets.newHashSet();
            Set<String> deptNoSet = Sets.newHashSet();
            for (AllocRuleReqDto.AimDto aimDto : aimDtoList) {
                if (CollectionUtils.isNotEmpty(aimDto.getUserIds())) {
                    userNoSet.addAll(aimDto.getUserIds());
                }
                if (CollectionUtils.isNotEmpty(aimDto.getDeptIds())) {
                    deptNoSet.addAll(aimDto.getDeptIds());
                }
            }
            // If the service returns two users with the same number, the later entry is kept.
            Map<String, UserSimpleInfo> userMap = scrmUserService.getUserInfoByNums(userNoSet)
                    .stream().collect(Collectors.toMap(UserSimpleInfo::getNum, Function.identity(), (k, v) -> v));
            Map<String, Long> deptNumIdMap = nodeService.getIdByNums(bizId, deptNoSet);
            Map<Long, String> deptIdNameMap = nodeService.getFullNameByIds(bizId, deptNumIdMap.values());
            // This second pass follows the request order and keeps duplicates. Users are flagged 0
            // and departments 1, and a number the lookups cannot resolve is stored with a null
            // name.
            for (AllocRuleReqDto.AimDto aimDto : aimDtoList) {
                // 成员
                List<String> userIds = aimDto.getUserIds();
                if (CollectionUtils.isNotEmpty(userIds)) {
                    List<AllocMemberInfoDto> userInfoDtos = userIds.stream()
                            .map(userId -> {
                                UserSimpleInfo userSimpleInfo = userMap.get(userId);
                                return new AllocMemberInfoDto(userId, userSimpleInfo != null ? userSimpleInfo.getName() : null, NumberUtils.INTEGER_ZERO);
                            }).collect(Collectors.toList());
                    aimDtos.addAll(userInfoDtos);
                }
                // 部门
                List<String> deptIds = aimDto.getDeptIds();
                if (CollectionUtils.isNotEmpty(deptIds)) {
                    List<AllocMemberInfoDto> deptInfoDtos = deptIds.stream().map(deptNum -> new AllocMemberInfoDto(deptNum,
                            deptIdNameMap.get(deptNumIdMap.get(deptNum)), NumberUtils.INTEGER_ONE)).collect(Collectors.toList());
                    aimDtos.addAll(deptInfoDtos);
                }
            }
            String memberInfoJson = JSONObject.toJSONString(aimDtos);
            log.info("fillExpressionAndMemberInfo: bizId:{}, memberInfoJson:{}", bizId, memberInfoJson);
            rules.setAllocMemberInfo(memberInfoJson);

            // Direct users come first, then department members not already listed. Example: direct
            // user ids [7,9] and department members {9,12} give [7,9,12].
            Set<Long> tempSet = Sets.newHashSet();
            List<Long> resultIds = Lists.newArrayList();
            List<Long> userIds = userMap.values().stream().map(UserSimpleInfo::getId).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(userIds)) {
                resultIds.addAll(userIds);
                tempSet.addAll(userIds);
            }
            Set<Long> deptUserIds = scrmUserService.queryIdsByNodeIds(deptNumIdMap.values());
            if (CollectionUtils.isNotEmpty(deptUserIds)) {
                for (Long deptUserId : deptUserIds) {
                    if (tempSet.contains(deptUserId)) {
                        continue;
                    }
                    resultIds.add(deptUserId);
                }
            }
            log.info("fillExpressionAndMemberInfo: 成员分配，bizId:{}, userId:{}, deptUserIds:{}, resultIds:{}", bizId, userIds, deptUserIds, resultIds);
            return new ArrayList<>(resultIds);
        } else if (memberType == AllocAimType.DEPT.getValue()) {
            // Only department numbers are read, and member info is built from the de-duplicated
            // HashSet, so its order does not follow the request.
            Set<String> memberIds = Sets.newHashSet();
            for (AllocRuleReqDto.AimDto aimDto : aimDtoList) {
                memberIds.addAll(aimDto.getDeptIds());
            }
            Map<String, Long> numIdMap = nodeService.getIdByNums(bizId, memberIds);
            Map<Long, String> nameMap = nodeService.getFullNameByIds(bizId, numIdMap.values());
            rules.setAllocMemberInfo(JSONObject.toJSONString(memberIds.stream().map(memberId -> new AllocMemberInfoDto(memberId,
                    nameMap.get(numIdMap.get(memberId)), NumberUtils.INTEGER_ONE)).collect(Collectors.toList())));
            // For this type the result holds department node ids, not user ids.
            return new ArrayList<>(numIdMap.values());
        } else {
            // Any other member type stores an empty member list and returns no targets.
            rules.setAllocMemberInfo(JSONObject.toJSONString(Lists.newArrayList()));
        }
        return new ArrayList<>();
    }

    /**
     * Rewrites seq as 0, 1, 2 and so on in the order of the given rule numbers, inside one
     * transaction, so a failure part-way rolls back the earlier updates. The request must list as
     * many numbers as the business has rules on known product lines, and each number must belong
     * to one of them. Example: rules A, B and C with request [C,A,B] give C=0, A=1, B=2.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void sort(Long bizId, RuleSortReq sortReq) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(sortReq.getRuleNums()), "规则编号为空");
        Map<Long, ProductLineDto> productLineDtoMap = productLineService.getProductMap();
        Set<Long> productLineIds = productLineDtoMap.keySet();
        QueryWrapper<LeadsAllocRules> queryWrapper = new QueryWrapper<LeadsAllocRules>()
                .eq("biz_id", bizId)
                .in("product_line_id", productLineIds);
        List<LeadsAllocRules> rulesList = leadsAllocRulesMapper.selectList(queryWrapper);
        Preconditions.checkArgument(rulesList.size() == sortReq.getRuleNums().size(), "规则数量不匹配");

        // toMap throws IllegalStateException if two rules share a number.
        Map<String, LeadsAllocRules> ruleMap = rulesList.stream().collect(Collectors.toMap(LeadsAllocRules::getNum, Function.identity()));
        int seq = 0;
        for (String ruleNum : sortReq.getRuleNums()) {
            LeadsAllocRules rules = ruleMap.get(ruleNum);
            if (rules == null) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未找到规则");
            }
            rules.setSeq(seq++);
            rules.setUpdateBy(LoginUtils.getCurrentUserId());
            rules.setUpdateTime(new Date());
            leadsAllocRulesMapper.updateById(rules);
        }
    }

    /**
     * Collects the lead's row, its tag ids and its customer number, then hands the decision to
     * RuleMatchService. Tags are read with the logged-in user's business id rather than bizId, and
     * a lead with no tags passes an empty list.
     */
    @Override
    public AllocRuleMatchResult matchAllocRules(Long bizId, Long leadsId) {
        LeadsLib leadsLib = leadsLibMapper.selectById(leadsId);
        List<String> tagIds = Collections.emptyList();
        // 标签ids
        List<LeadsTag> tagList = leadsTagMapper.getByLeasIds(LoginUtils.getCurrentUserBizId(),
                Collections.singleton(leadsId));
        if (CollectionUtils.isNotEmpty(tagList)) {
            tagIds = tagList.stream().map(LeadsTag::getTagId).collect(Collectors.toList());
        }
        // The lead id must refer to an existing row, since its customer id is read here.
        String customerNum = customerLibMapper.queryCustomerNumById(leadsLib.getCustomerId());
        return ruleMatchService.matchAllocRules(bizId, leadsLib, tagIds, customerNum);
    }
}
