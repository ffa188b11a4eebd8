/*
 * Serves the detail pages of one lead, found by its number within the current user's business:
 * base contact data, business data, configurable column headers, user and department bindings, and
 * SMS and call histories. Read methods load the lead through leadsLibMapper.getByNum and enrich it
 * from the stage, channel, user, area, contact and node services. The mod method checks the edited
 * mobiles, diffs the old and new values, and then writes the same edit to every lead, customer and
 * raw-lead row that shares the lead's customer id, all in one transaction. Header methods start
 * from the fields parsed out of a DTO class and then drop, relabel or reorder them according to
 * the lead configuration service.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.conf.LeadsConfBaseDto;
import cn.mirevo.crm.common.dto.thead.THeadCelDto;
import cn.mirevo.crm.common.dto.trend.FieldUpdateInfo;
import cn.mirevo.crm.common.enums.LeadsFieldSysEnum;
import cn.mirevo.crm.common.utils.ApiModelParser;
import cn.mirevo.crm.dal.config.entity.ProductLine;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.AbandonLibMapper;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.sal.conf.service.LeadsConfService;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.follow.service.CustomerTrendService;
import cn.mirevo.crm.sal.leads.dto.SimpleBindInfo;
import cn.mirevo.crm.sal.leads.dto.SimpleDeptBindInfo;
import cn.mirevo.crm.sal.leads.dto.SimpleUserBindInfo;
import cn.mirevo.crm.sal.leads.dto.req.LeadsInfoReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsNumReq;
import cn.mirevo.crm.sal.leads.dto.resp.LeadsBaseInfo;
import cn.mirevo.crm.sal.leads.dto.resp.LeadsBusinessInfo;
import cn.mirevo.crm.sal.leads.service.LeadsInfoService;
import cn.mirevo.crm.sal.leads.service.LeadsTagService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.enums.StageType;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmCallService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmContactService;
import com.kuaike.scrm.common.service.ScrmSmsService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.AppCallRespDto;
import com.kuaike.scrm.common.service.dto.AppSmsRespDto;
import com.kuaike.scrm.common.service.dto.resp.CallRecordDto;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;
import com.kuaike.scrm.common.service.dto.resp.SmsRecordDto;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.service.dto.resp.WeworkContactResp;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * All public methods except baseHeads read the business id and user id from LoginUtils, so they
 * need a logged-in user on the calling request.
 */
@Service
public class LeadsInfoServiceImpl implements LeadsInfoService {

    private static final Logger log = LoggerFactory.getLogger(LeadsInfoServiceImpl.class);

    @Resource
    LeadsConfService leadsConfService;
    @Resource
    LeadsLibMapper leadsLibMapper;
    @Resource
    AreaService areaService;
    @Resource
    ScrmChannelService scrmChannelService;
    @Resource
    LeadsTagService leadsTagService;
    @Resource
    ScrmUserService scrmUserService;
    @Resource
    ProductLineService productLineService;
    @Resource
    ScrmStageService scrmStageService;
    @Resource
    LeadsBindingInfoMapper leadsBindingInfoMapper;
    @Resource
    DeptLibMapper deptLibMapper;
    @Resource
    CustomerLibMapper customerLibMapper;
    @Resource
    AbandonLibMapper abandonLibMapper;
    @Resource
    ScrmContactService scrmContactService;
    @Resource
    CustomerTrendService customerTrendService;
    @Resource
    NodeService nodeService;
    @Resource
    RawLeadsLibMapper rawLeadsLibMapper;

    @Autowired
    private ScrmSmsService scrmSmsService;
    @Autowired
    private ScrmCallService scrmCallService;

    /**
     * The customer number comes from the linked customer row and the contacts from a WeCom search
     * on the lead's mobiles. The remaining same-named properties are copied from the lead, and the
     * area is returned as its id paired with its full name.
     */
    @Override
    public LeadsBaseInfo baseInfo(LeadsNumReq params) {
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("get base info, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getLeadsNum()), "leads num is null!");
        // 校验参数
        LeadsLib leadsLib = leadsLibMapper.getByNum(bizId, params.getLeadsNum());
        Preconditions.checkArgument(leadsLib != null, "线索未找到");
        LeadsBaseInfo leadsBaseInfo = new LeadsBaseInfo();
        CustomerLib customerLib = customerLibMapper.selectById(leadsLib.getCustomerId());
        if (customerLib != null) {
            leadsBaseInfo.setCustomerId(customerLib.getNum());
        }
        // Collecting the five mobile slots into a set removes duplicates, so two slots holding the
        // same number produce one search key.
        Set<String> mobiles = Sets.newHashSet(
                leadsLib.getMobile(),
                leadsLib.getMobile1(),
                leadsLib.getMobile2(),
                leadsLib.getMobile3(),
                leadsLib.getMobile4()
        );
        // Only null is taken out, because empty slots come back as null. A blank but non-null
        // string would still reach the contact search.
        mobiles.remove(null);
        List<WeworkContactResp> contacts = scrmContactService.search(leadsLib.getCorpId(), mobiles);
        leadsBaseInfo.setContacts(contacts);

        BeanUtils.copyProperties(leadsLib, leadsBaseInfo);
        // The area is set only when the lead has a non-blank area id. The full name is resolved
        // through areaService.
        if (StringUtils.isNotBlank(leadsLib.getAreaId())) {
            String areaName = areaService.getFullName(leadsLib.getAreaId());
            leadsBaseInfo.setArea(new StrIdAndNameDto(leadsLib.getAreaId(), areaName));
        }
        return leadsBaseInfo;
    }

    /**
     * Every write below runs in one transaction that rolls back on any exception. A duplicate
     * mobile or a failed update therefore leaves the lead, customer and raw-lead rows unchanged.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void mod(LeadsBaseInfo leadsBaseInfo) {
        // With a single argument, isNoneBlank behaves the same as isNotBlank.
        Preconditions.checkArgument(StringUtils.isNoneBlank(leadsBaseInfo.getNum()), "leads num is null!");
        // This stored row is the "before" side of the diff. Its customer id selects every row that
        // will be rewritten.
        LeadsLib leadsLib = leadsLibMapper.selectOne(new QueryWrapper<LeadsLib>()
                .eq("biz_id", LoginUtils.getCurrentUserBizId())
                .eq("num", leadsBaseInfo.getNum()));
        if (leadsLib == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索未找到");
        }
        // An empty area object is supplied when none is sent, because compare and the area-id
        // assignments below read getArea().getId() without a null check.
        if (leadsBaseInfo.getArea() == null) {
            leadsBaseInfo.setArea(new StrIdAndNameDto());
        }
        // Each of the five submitted mobiles must not already belong to another customer in the
        // same business. Empty slots are skipped, and the first clash throws before anything is
        // written.
        validMobile(leadsLib.getBizId(), leadsBaseInfo.getMobile(), leadsLib.getCustomerId());
        validMobile(leadsLib.getBizId(), leadsBaseInfo.getMobile1(), leadsLib.getCustomerId());
        validMobile(leadsLib.getBizId(), leadsBaseInfo.getMobile2(), leadsLib.getCustomerId());
        validMobile(leadsLib.getBizId(), leadsBaseInfo.getMobile3(), leadsLib.getCustomerId());
        validMobile(leadsLib.getBizId(), leadsBaseInfo.getMobile4(), leadsLib.getCustomerId());
        // The diff is taken before any update, so it compares the request against the values still
        // stored.
        List<FieldUpdateInfo> change = compare(leadsBaseInfo, leadsLib);

        // 更新线索
        leadsBaseInfo.setNum(null);
        // Every lead row with this customer id gets the edited fields, which keeps all leads of
        // one customer in step.
        List<LeadsLib> leadsLibList = leadsLibMapper.selectList(new QueryWrapper<LeadsLib>()
                .eq("customer_id", leadsLib.getCustomerId()));
        for (LeadsLib leads : leadsLibList) {
            BeanUtils.copyProperties(leadsBaseInfo, leads);
            // The area id is set explicitly because the request holds the area as an id-and-name
            // object, not as a plain id field.
            leads.setAreaId(leadsBaseInfo.getArea() != null ? leadsBaseInfo.getArea().getId() : null);
            leadsLibMapper.updateById(leads);
        }
        // 客户池
        CustomerLib customerLib = customerLibMapper.selectById(leadsLib.getCustomerId());
        BeanUtils.copyProperties(leadsBaseInfo, customerLib);
        customerLib.setAreaId(leadsBaseInfo.getArea() != null ? leadsBaseInfo.getArea().getId() : null);
        customerLibMapper.updateById(customerLib);

        // Raw-lead rows of the same customer are updated the same way, one updateById per row.
        List<RawLeadsLib> rawLeadsLibs = rawLeadsLibMapper.selectList(new QueryWrapper<RawLeadsLib>()
                .eq("customer_id", leadsLib.getCustomerId()));
        for (RawLeadsLib leads : rawLeadsLibs) {
            BeanUtils.copyProperties(leadsBaseInfo, leads);
            leads.setAreaId(leadsBaseInfo.getArea() != null ? leadsBaseInfo.getArea().getId() : null);
            rawLeadsLibMapper.updateById(leads);
        }

        // A trend entry is written only when compare found at least one changed field. It is
        // recorded against the edited lead's id and the current user.
        if (CollectionUtils.isNotEmpty(change)) {
            customerTrendService.customerUpdate(leadsLib.getBizId(), leadsLib.getId(), LoginUtils.getCurrentUserId(), change);
        }
    }

    /**
     * The mobile is counted among customers of the business whose id differs from customerId. Any
     * positive count throws "手机号已存在" (mobile already exists). Null and empty values are skipped,
     * but a whitespace-only value is still checked.
     */
    void validMobile(Long bizId, String mobile, Long customerId) {
        if (StringUtils.isNotEmpty(mobile)) {
            int count = customerLibMapper.countByMobileNeqCustomerId(bizId, mobile, customerId);
            if (count > 0) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "手机号已存在");
            }
        }
    }

    /**
     * Builds the change list in a fixed field order. Each field is compared as a display string,
     * so the trend shows readable before and after text, and fields not listed here are never
     * recorded as changes.
     */
    List<FieldUpdateInfo> compare(LeadsBaseInfo baseInfo, LeadsLib leadsLib) {
        List<FieldUpdateInfo> list = Lists.newArrayList();
        isUpdated(LeadsFieldSysEnum.NAME, leadsLib.getName(), baseInfo.getName(), list);

        // The five mobile slots are folded into one comma-joined string per side, so moving a
        // number between slots also counts as a change. For example, "111,222" before and
        // "222,111" after differ.
        String beforeMobile = getMobileStr(leadsLib.getMobile(),
                leadsLib.getMobile1(), leadsLib.getMobile2(), leadsLib.getMobile3(), leadsLib.getMobile4());
        String afterMobile = getMobileStr(baseInfo.getMobile(),
                baseInfo.getMobile1(), baseInfo.getMobile2(), baseInfo.getMobile3(), baseInfo.getMobile4());
        isUpdated(LeadsFieldSysEnum.MOBILE, beforeMobile, afterMobile, list);

        isUpdated(LeadsFieldSysEnum.ID_NUM, leadsLib.getIdNum(), baseInfo.getIdNum(), list);

        // Areas are compared by their full names, not by id.
        String beforeArea = areaService.getFullName(leadsLib.getAreaId());
        String afterArea = areaService.getFullName(baseInfo.getArea().getId());
        isUpdated(LeadsFieldSysEnum.AREA_ID, beforeArea, afterArea, list);

        // Gender codes are mapped to labels first, so the trend entry reads as text rather than as
        // a code.
        String beforeGender = getGenderStr(leadsLib.getGender());
        String afterGender = getGenderStr(baseInfo.getGender());
        isUpdated(LeadsFieldSysEnum.GENDER, beforeGender, afterGender, list);

        isUpdated(LeadsFieldSysEnum.QQ, leadsLib.getQq(), baseInfo.getQq(), list);

        isUpdated(LeadsFieldSysEnum.WECHAT, leadsLib.getWechat(), baseInfo.getWechat(), list);

        isUpdated(LeadsFieldSysEnum.MAIL, leadsLib.getMail(), baseInfo.getMail(), list);

        String beforeAge = getAgeStr(leadsLib.getAge());
        String afterAge = getAgeStr(baseInfo.getAge());
        isUpdated(LeadsFieldSysEnum.AGE, beforeAge, afterAge, list);

        isUpdated(LeadsFieldSysEnum.GRADUATED, leadsLib.getGraduated(), baseInfo.getGraduated(), list);

        isUpdated(LeadsFieldSysEnum.EDUCATION, leadsLib.getEducation(), baseInfo.getEducation(), list);

        isUpdated(LeadsFieldSysEnum.MAJOR, leadsLib.getMajor(), baseInfo.getMajor(), list);

        return list;
    }

    /**
     * Blank entries are dropped and the rest joined with commas. For example, ("111", null, "",
     * "222") gives "111,222", and all-blank input gives null.
     */
    private static String getMobileStr(String... mobiles) {
        if (mobiles == null || mobiles.length == 0) {
            return null;
        }
        List<String> list = Arrays.stream(mobiles)
                .filter(StringUtils::isNotBlank).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(list)) {
            return StringUtils.join(list, ",");
        }
        return null;
    }

    /**
     * Maps 0, 1 and 2 to the labels for unknown, male and female. Any other code gives null, so it
     * compares equal to a blank value.
     */
    private static String getGenderStr(Integer gender) {
        if (gender == null) {
            return null;
        }
        switch (gender) {
            case 0:
                return "未知";
            case 1:
                return "男";
            case 2:
                return "女";
            default:
                return null;
        }
    }

    /**
     * A null age stays null, so it compares as blank against another missing age.
     */
    private static String getAgeStr(Integer age) {
        if (age == null) {
            return null;
        } else {
            return age.toString();
        }
    }

    /**
     * Returns whether a change was recorded. Blank sides are stored as "" so the trend entry never
     * carries null.
     */
    boolean isUpdated(LeadsFieldSysEnum field, String before, String after, List<FieldUpdateInfo> save) {
        if (isEquals(before, after)) {
            return false;
        }
        FieldUpdateInfo update = new FieldUpdateInfo();
        update.setName(field.getName());
        update.setBefore(StringUtils.isNotBlank(before) ? before : "");
        update.setAfter(StringUtils.isNotBlank(after) ? after : "");
        save.add(update);
        return true;
    }

    /**
     * Values that are both null, empty or whitespace count as equal. If only one side is blank
     * they differ, and otherwise the comparison is an exact, case-sensitive equals, so "a" and "
     * a" differ.
     */
    private boolean isEquals(String s1, String s2) {
        if (StringUtils.isAllBlank(s1, s2)) {
            return true;
        } else if (StringUtils.isAnyBlank(s1, s2)) {
            return false;
        } else {
            return s1.equals(s2);
        }
    }

    /**
     * Headers come out in the order of the enabled system-field list, not the order of the class.
     * Fields of LeadsBaseInfo that are not enabled are left out. Collectors.toMap throws if two
     * parsed headers share a field name.
     */
    @Override
    public List<THeadCelDto> baseHeads(Long bizId) {
        // entity 构建原始表头
        Map<String, THeadCelDto> tHeadCelMap = ApiModelParser.parse(LeadsBaseInfo.class)
                .stream()
                .collect(Collectors.toMap(THeadCelDto::getFieldName, Function.identity()));
        // 表头兼容过滤
        List<LeadsConfBaseDto> enableSysList = leadsConfService.listEnableSys(bizId);

        List<THeadCelDto> result = Lists.newArrayList();
        for (LeadsConfBaseDto leadsConfBaseDto : enableSysList) {
            THeadCelDto tHeadCelDto = tHeadCelMap.get(leadsConfBaseDto.getFieldName());
            // A config field with no header of its own is shown through the first of its enum's
            // related fields that does have a header. If none matches, the field is skipped.
            if (tHeadCelDto == null) {
                LeadsFieldSysEnum sysEnum = LeadsFieldSysEnum.getByFieldName(leadsConfBaseDto.getFieldName());
                if (CollectionUtils.isNotEmpty(sysEnum.getRelateFields())) {
                    for (String fieldName : sysEnum.getRelateFields()) {
                        tHeadCelDto = tHeadCelMap.get(fieldName);
                        if (tHeadCelDto != null) {
                            break;
                        }
                    }
                }
            }
            if (tHeadCelDto != null) {
                result.add(tHeadCelDto);
            }
        }
        return result;
    }

    /**
     * Parses the LeadsBusinessInfo headers, removes disabled system fields and disabled extension
     * fields for the lead's product line, and relabels from the enabled extension configs. It then
     * drops leftover placeholders and sorts the result by seq in ascending order.
     */
    @Override
    public List<THeadCelDto> businessHeads(LeadsNumReq params) {
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("get business header, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getLeadsNum()), "leads num is null!");
        // 校验参数
        LeadsLib leadsLib = leadsLibMapper.getByNum(bizId, params.getLeadsNum());
        Preconditions.checkArgument(leadsLib != null, "线索未找到");
        Long productLineId = leadsLib.getProductLineId();
        // entity 构建原始表头
        List<THeadCelDto> tHeadCelList = ApiModelParser.parse(LeadsBusinessInfo.class);

        // Disabled system fields are looked up per business only. Disabled extension fields also
        // depend on the lead's product line.
        List<LeadsConfBaseDto> unEnableSysList = leadsConfService.listUnEnableSys(bizId);
        List<LeadsConfBaseDto> unEnableExtendList = leadsConfService.listUnEnableExtend(bizId, productLineId);
        tHeadCelList = dropUnEnableField(tHeadCelList, unEnableSysList, unEnableExtendList);
        // 查询已启用的扩展字段
        List<LeadsConfBaseDto> enableExtendList = leadsConfService.listEnableBu(bizId, productLineId);

        List<THeadCelDto> result = fillAndFilter(tHeadCelList, enableExtendList);
        // Headers not matched by an extension config keep the seq parsed from the class.
        result.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));
        return result;
    }

    /**
     * Copies the lead's properties, then fills in tags, channel, product line, stage, bound users,
     * creator, creation time and market user. The stage and its value depend on whether the
     * current user has a binding to this lead.
     */
    @Override
    public LeadsBusinessInfo businessInfo(LeadsNumReq params) {
        Long bindUserId = LoginUtils.getCurrentUserId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("get business info, params={}, operatorId={}", params, bindUserId);
        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getLeadsNum()), "leads num is null!");
        // 校验参数
        LeadsLib leadsLib = leadsLibMapper.getByNum(bizId, params.getLeadsNum());
        Preconditions.checkArgument(leadsLib != null, "线索未找到");

        LeadsBusinessInfo businessInfo = LeadsBusinessInfo.builder().build();
        BeanUtils.copyProperties(leadsLib, businessInfo);
        businessInfo.setTags(leadsTagService.queryTags(leadsLib.getId()));
        // This stage is replaced below whenever the binding-aware lookup returns a stage. It
        // remains only if that lookup returns null.
        businessInfo.setStageDto(scrmStageService.getById(leadsLib.getBizId(), leadsLib.getStageId()));
        // The channel is looked up by its single id. The first match is exposed as its number and
        // name.
        List<ChannelDto> channels = scrmChannelService.getByIds(leadsLib.getBizId(),
                Lists.newArrayList(leadsLib.getChannelId()));
        if (CollectionUtils.isNotEmpty(channels)) {
            ChannelDto channelDto = channels.get(0);
            businessInfo.setChannel(new StrIdAndNameDto(channelDto.getNum(), channelDto.getName()));
        }

        ProductLine productLine = productLineService.getById(leadsLib.getProductLineId());
        if (productLine != null) {
            businessInfo.setProductLine(new StrIdAndNameDto(productLine.getNum(), productLine.getName()));
        }
        // Creator, market user and every bound user are gathered so that one getUserInfoByIds call
        // resolves them all.
        List<Long> userIds = Lists.newArrayList(
                leadsLib.getCreateBy(),
                leadsLib.getMarketUserId()
        );
        // 绑定信息
        Map<Long, LeadsBindingInfo> bindingInfoMap = leadsBindingInfoMapper.selectByLeadsId(bizId, leadsLib.getId()).stream()
                .collect(Collectors.toMap(LeadsBindingInfo::getBindingUserId, Function.identity()));
        if (!bindingInfoMap.isEmpty()) {
            userIds.addAll(bindingInfoMap.keySet());
        }
        Map<Long, UserSimpleInfo> userMap = scrmUserService.getUserInfoByIds(userIds).stream()
                .collect(Collectors.toMap(UserSimpleInfo::getId, Function.identity()));
        // 赋值阶段
        LeadsBindingInfo bindInfo = bindingInfoMap.get(bindUserId);
        StageDto stageDto;
        String remark;
        if (bindInfo != null) {
            stageDto = scrmStageService.getById(bizId, bindInfo.getStageId());
            remark = bindInfo.getRemark();
        } else {
            stageDto = scrmStageService.getById(bizId, leadsLib.getStageId());
            remark = leadsLib.getRemark();
        }
        if (stageDto != null) {
            // The remark becomes the stage value only for stage types other than FLOWING.
            if (stageDto.getType() != StageType.FLOWING.getValue()) {
                stageDto.setStageValue(remark);
            }
            businessInfo.setStageDto(stageDto);
        }
        // 赋值绑定人
        if (!bindingInfoMap.isEmpty()) {
            Map<Long, String> bindUserMap = scrmUserService.getNameByIds(bindingInfoMap.keySet());
            // join receives the whole collection as one element, which yields its toString form
            // such as "[Ann, Bob]". Removing the brackets then gives "Ann, Bob".
            businessInfo.setBindUser(StringUtils.join(bindUserMap.values()).replace("[", "").replace("]", ""));
        }
        // 赋值创建人
        UserSimpleInfo createUser = userMap.get(leadsLib.getCreateBy());
        if (createUser != null) {
            businessInfo.setCreateUser(createUser.getName());
        }
        // 赋值创建时间
        businessInfo.setCreateTime(leadsLib.getCreateTime().getTime());
        // 营销人员
        UserSimpleInfo marketUser = userMap.get(leadsLib.getMarketUserId());
        // The market user is null when the user service did not return that id.
        businessInfo.setMarketUser(marketUser != null ? new StrIdAndNameDto(marketUser.getNum(), marketUser.getName()) : null);
        return businessInfo;
    }

    @Override
    public StageDto getBindStage(Long leadsId) {
        // The binding is matched by lead id and the current user. A missing binding throws
        // "未找到绑定信息" (binding not found).
        Preconditions.checkArgument(leadsId != null, "leads is null!");
        LeadsBindingInfo leadsBindingInfo = leadsBindingInfoMapper.selectOne(new QueryWrapper<LeadsBindingInfo>()
                .eq("leads_id", leadsId)
                .eq("binding_user_id", LoginUtils.getCurrentUserId()));
        if (leadsBindingInfo == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未找到绑定信息");
        }
        return scrmStageService.getById(LoginUtils.getCurrentUserBizId(), leadsBindingInfo.getStageId());
    }

    @Override
    public SimpleBindInfo getBindList(LeadsNumReq params) {
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("get bind list, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getLeadsNum()), "leads num is null!");
        // 校验参数
        LeadsLib leadsLib = leadsLibMapper.getByNum(bizId, params.getLeadsNum());
        Preconditions.checkArgument(leadsLib != null, "线索未找到");
        List<SimpleUserBindInfo> bindUserInfos = Lists.newArrayList();
        List<SimpleDeptBindInfo> bindDeptInfos = Lists.newArrayList();
        SimpleBindInfo result = SimpleBindInfo.builder()
                .userBindInfoList(bindUserInfos)
                .deptBindInfoList(bindDeptInfos)
                .build();
        result.setAbandon(0);
        // 查询个人绑定
        List<LeadsBindingInfo> bindingInfoList = leadsBindingInfoMapper.selectByLeadsId(bizId, leadsLib.getId());
        if (CollectionUtils.isNotEmpty(bindingInfoList)) {
            List<Long> userIds = bindingInfoList.stream()
                    .map(LeadsBindingInfo::getBindingUserId)
                    .collect(Collectors.toList());
            Map<Long, UserSimpleInfo> userMap = scrmUserService.getUserInfoByIds(userIds).stream()
                    .collect(Collectors.toMap(UserSimpleInfo::getId, Function.identity()));
            // Bindings whose user the user service does not return are skipped. Such bindings can
            // leave the user list empty even though binding rows exist.
            bindingInfoList.forEach(bindInfo -> {
                UserSimpleInfo userSimpleInfo = userMap.get(bindInfo.getBindingUserId());
                if (userSimpleInfo != null) {
                    bindUserInfos.add(new SimpleUserBindInfo(bindInfo.getBindingUserId(),
                            userSimpleInfo.getNum(),
                            bindInfo.getCustomerType()));
                }
            });
        }
        // 查询部门绑定
        List<Long> leadsIds = Collections.singletonList(leadsLib.getId());
        List<DeptLib> deptLibs = deptLibMapper.selectByLeadsIds(bizId, leadsIds);
        if (CollectionUtils.isNotEmpty(deptLibs)) {
            Set<Long> deptIds = deptLibs.stream().map(DeptLib::getDeptId).collect(Collectors.toSet());
            Map<Long, String> numMap = nodeService.getNumByIds(leadsLib.getBizId(), deptIds);
            // A department whose number nodeService cannot resolve is still listed, with a null
            // number.
            deptLibs.forEach(deptLib -> bindDeptInfos.add(new SimpleDeptBindInfo(deptLib.getDeptId(), numMap.get(deptLib.getDeptId()))));
        }
        // The abandon table is queried only after both binding lists turn out to be empty.
        if (CollectionUtils.isEmpty(result.getDeptBindInfoList()) && CollectionUtils.isEmpty(result.getUserBindInfoList())
                && CollectionUtils.isNotEmpty(abandonLibMapper.selectByLeadsIds(bizId, leadsIds))) {
            result.setAbandon(1);
        }
        return result;
    }

    @Override
    public List<SmsRecordDto> smsList(LeadsInfoReq params) {
        log.info("get sms list, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        List<String> mobiles = getLeadsMobiles(params.getLeadsNum());
        if (CollectionUtils.isEmpty(mobiles)) {
            return Collections.emptyList();
        }
        AppSmsRespDto resp = scrmSmsService.recordList(mobiles, params.getPageDto());
        if (resp == null) {
            return Collections.emptyList();
        }
        params.setPageDto(resp.getPageDto());
        return resp.getSmsRecordDtoList();
    }

    @Override
    public List<CallRecordDto> callList(LeadsInfoReq params) {
        log.info("get call list, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        List<String> mobiles = getLeadsMobiles(params.getLeadsNum());
        if (CollectionUtils.isEmpty(mobiles)) {
            return Collections.emptyList();
        }
        AppCallRespDto resp = scrmCallService.recordList(mobiles, params.getPageDto());
        if (resp == null) {
            return Collections.emptyList();
        }
        params.setPageDto(resp.getPageDto());
        return resp.getCallRecordDtoList();
    }

    /**
     * Collects the non-blank mobile slots in slot order and keeps duplicates. Throws when the
     * number is blank or no lead with it exists in the current business.
     */
    private List<String> getLeadsMobiles(String leadsNum) {
        Long bizId = LoginUtils.getCurrentUserBizId();
        Preconditions.checkArgument(StringUtils.isNotBlank(leadsNum), "leads num is null!");
        LeadsLib leadsLib = leadsLibMapper.getByNum(bizId, leadsNum);
        Preconditions.checkArgument(leadsLib != null, "线索未找到");
        List<String> mobiles = Lists.newArrayList();
        if (StringUtils.isNotBlank(leadsLib.getMobile())) {
            mobiles.add(leadsLib.getMobile());
        }
        if (StringUtils.isNotBlank(leadsLib.getMobile1())) {
            mobiles.add(leadsLib.getMobile1());
        }
        if (StringUtils.isNotBlank(leadsLib.getMobile2())) {
            mobiles.add(leadsLib.getMobile2());
        }
        if (StringUtils.isNotBlank(leadsLib.getMobile3())) {
            mobiles.add(leadsLib.getMobile3());
        }
        if (StringUtils.isNotBlank(leadsLib.getMobile4())) {
            mobiles.add(leadsLib.getMobile4());
        }
        return mobiles;
    }

    /**
     * For each header, the first enabled extension config with the same field name overwrites its
     * name, details, type and seq. The header objects are changed in place.
     */
    private List<THeadCelDto> fillAndFilter(List<THeadCelDto> tHeadCelList, List<LeadsConfBaseDto> enableExtendList) {
        // 赋值扩展字段字段
        tHeadCelList = tHeadCelList.stream()
                .map(tHeadCelDto -> {
                    for (LeadsConfBaseDto base : enableExtendList) {
                        if (!base.getFieldName().equals(tHeadCelDto.getFieldName())) {
                            continue;
                        }
                        tHeadCelDto.setName(base.getName());
                        tHeadCelDto.setDetails(base.getDetails());
                        tHeadCelDto.setType(base.getType());
                        tHeadCelDto.setSeq(base.getSeq());
                        break;
                    }
                    return tHeadCelDto;
                }).collect(Collectors.toList());
        // 过滤
        return tHeadCelList.stream()
                .filter(tHeadCelDto -> !tHeadCelDto.getName().equals("extend_field"))
                .collect(Collectors.toList());
    }

    /**
     * A header is dropped when its field name matches a disabled extension config. It is also
     * dropped when its name matches a disabled system config, or one of that config enum's related
     * fields.
     */
    private List<THeadCelDto> dropUnEnableField(List<THeadCelDto> tHeadCelList,
                                                List<LeadsConfBaseDto> unEnableSysList,
                                                List<LeadsConfBaseDto> unEnableExtendList) {
        return tHeadCelList.stream().filter(tHeadCelDto -> {
            if (CollectionUtils.isNotEmpty(unEnableExtendList)) {
                for (LeadsConfBaseDto base : unEnableExtendList) {
                    if (tHeadCelDto.getFieldName().equals(base.getFieldName())) {
                        return false;
                    }
                }
            }
            // A disabled system config hides both its own column and every column listed as its
            // related fields.
            for (LeadsConfBaseDto base : unEnableSysList) {
                if (base.getFieldName().equals(tHeadCelDto.getFieldName())
                        || LeadsFieldSysEnum.getByFieldName(base.getFieldName()).getRelateFields()
                        .contains(tHeadCelDto.getFieldName())) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }
}
