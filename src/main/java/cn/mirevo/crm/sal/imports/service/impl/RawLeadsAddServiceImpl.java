/*
 * Validates and saves one manually entered lead, then binds it to a sales user. `add` runs inside
 * one transaction in this order: capacity check, duplicate checks on the main mobile, the customer
 * name and up to four extra numbers, building the record, length and required-field checks,
 * customer and lead upsert, tags, insert, optional extension, and binding. The `WhereDto` returned
 * by the first mobile lookup is shared by the later steps. `validMobile` may fill in its customer,
 * and the customer and lead upserts then read it. Any thrown exception rolls back the whole add,
 * except one raised while saving the lead extension.
 */
package cn.mirevo.crm.sal.imports.service.impl;

import cn.mirevo.crm.common.dto.conf.LeadsConfBaseDto;
import cn.mirevo.crm.common.dto.transfer.BindingReqDto;
import cn.mirevo.crm.common.enums.LeadsFieldSysEnum;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.enums.RawLeadsAllocRule;
import cn.mirevo.crm.common.enums.RawLeadsProcessSource;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.config.entity.LeadsTransferRules;
import cn.mirevo.crm.dal.config.mapper.ProductLineMapper;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTagMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.sal.conf.service.LeadsConfService;
import cn.mirevo.crm.sal.conf.service.LeadsTransferRulesService;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.follow.service.CustomerTrendService;
import cn.mirevo.crm.sal.imports.dto.req.RawLeadsAddReq;
import cn.mirevo.crm.sal.imports.dto.resp.WhereDto;
import cn.mirevo.crm.sal.imports.service.ImportConst;
import cn.mirevo.crm.sal.imports.service.LeadsWhereService;
import cn.mirevo.crm.sal.imports.service.RawLeadsAddService;
import cn.mirevo.crm.sal.imports.service.RawLeadsImportService;
import cn.mirevo.crm.sal.leads.service.LeadsBusinessExtensionService;
import cn.mirevo.crm.sal.leads.service.LeadsTagService;
import cn.mirevo.crm.sal.transfer.service.TransferService;
import cn.mirevo.customer.center.enums.CustomerFollowType;
import cn.mirevo.customer.center.enums.ModuleType;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean; it keeps no state between calls beyond its injected collaborators.
 */
@Service
public class RawLeadsAddServiceImpl implements RawLeadsAddService, ImportConst {
    private static final Logger log = LoggerFactory.getLogger(RawLeadsAddServiceImpl.class);

    @Autowired
    private IdGen idGen;
    @Autowired
    private RawLeadsLibMapper rawLeadsLibMapper;
    @Autowired
    private LeadsLibMapper leadsLibMapper;
    @Autowired
    private LeadsTagMapper leadsTagMapper;
    @Autowired
    private CustomerLibMapper customerLibMapper;
    @Autowired
    private ProductLineMapper productLineMapper;
    @Autowired
    private LeadsBindingInfoMapper leadsBindingInfoMapper;
    @Autowired
    private LeadsConfService leadsConfService;
    @Autowired
    private LeadsWhereService leadsWhereService;
    @Autowired
    private AreaService areaService;
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private ScrmStageService scrmStageService;
    @Autowired
    private ScrmChannelService scrmChannelService;
    @Autowired
    private RawLeadsImportService rawLeadsImportService;
    @Autowired
    private LeadsTagService leadsTagService;
    @Autowired
    private CustomerTrendService customerTrendService;
    @Autowired
    private LeadsTransferRulesService leadsTransferRulesService;
    @Autowired
    private TransferService transferService;
    @Autowired
    private SysConfigService sysConfigService;

    @Autowired
    private LeadsBusinessExtensionService leadsBusinessExtensionService;

    /**
     * Rolls back on any exception, so a failure in binding also undoes the customer, lead, tag and
     * raw-lead writes made earlier in the call.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public RawLeadsLib add(RawLeadsAddReq params) {
        log.info("add raw leads, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(params != null, "参数为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getMobile()), "联系电话为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getName()), "客户名称为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getProductLineId()), "销售线ID为空");
        // The request's `userId` is a user number, not a database id. When present it picks the
        // user who will own the lead; when blank, the lead goes to the logged-in user.
        String userNum = params.getUserId();

        Long userId;
        if (StringUtils.isNotBlank(userNum)) {
            userId = scrmUserService.getIdByNum(userNum);
            Preconditions.checkArgument(userId != null, "用户不存在或已删除。");
        } else {
            userId = LoginUtils.getCurrentUserId();
        }

        // Tenant scope (`bizId`, `corpId`) always comes from the login context, never from the
        // request, even when the lead is assigned to another user.
        Long bizId = LoginUtils.getCurrentUserBizId();
        String corpId = LoginUtils.getCurrentUserCorpId();
        // 线索类型
        Integer leadsType = params.getLeadsType() == null ? LeadsType.PRIVATE_LIB.getValue() : params.getLeadsType().intValue();

        // A null `leadsType` becomes the private library. Any other non-private value, not just
        // the temp library, is checked against the temp library capacity.
        if (leadsType.intValue() == LeadsType.PRIVATE_LIB.getValue()) {
            // 私有库和临时库分别校验容量上限（客户数量）
            validatePrivateCapacity(bizId, userId);
        } else {
            validateTempCapacity(bizId, userId);
        }

        // 校验销售线是否存在
        Long productLineId = productLineMapper.getIdByNum(bizId, params.getProductLineId());
        // Duplicate and required-field checks below use this resolved internal id, but
        // `listAllEnable` still receives the request's line number.
        Preconditions.checkArgument(productLineId != null, "销售线不存在或已删除。");

        // 查询手机号是否存在公海或私海
        WhereDto where = leadsWhereService.whereIs(bizId, params.getMobile(), productLineId);
        // Only an existing lead or raw lead on this product line blocks the add. An existing
        // customer with this mobile is allowed, and `where` then carries it so the upsert below
        // reuses it.
        if (where.getLeads() != null || where.getExistsRawLeads() != null) {
            log.warn("该手机号的线索已存在, mobile={}, productLineId={}", params.getMobile(), productLineId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "手机号\"" + params.getMobile() + "\"已存在");
        }

        // 校验客户名称是否重复
        boolean openNameNoRepeat = sysConfigService.openNoRepeat(bizId, LeadsFieldSysEnum.NAME.getFieldName());
        // Name uniqueness is a per-tenant system setting. When it is off, two leads may share a
        // customer name on the same product line.
        if (openNameNoRepeat) {
            log.warn("开启了客户名称排重, bizId={}, productLineId={}", bizId, productLineId);
            WhereDto nameWhere = leadsWhereService.whereIsName(bizId, params.getName(), productLineId);
            if (nameWhere.getLeads() != null || nameWhere.getExistsRawLeads() != null) {
                log.warn("该客户名称的线索已存在, name={}, productLineId={}", params.getName(), productLineId);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "客户名称\"" + params.getName() + "\"已存在");
            }
        }
        //校验电话
        validMobile(where, bizId, params.getMobile1(), productLineId);
        // Each extra number goes through the same duplicate check. The `where` from the main
        // mobile is passed so all numbers must resolve to at most one existing customer. If the
        // main mobile had none, the first extra number's customer is adopted into `where`.
        validMobile(where, bizId, params.getMobile2(), productLineId);
        validMobile(where, bizId, params.getMobile3(), productLineId);
        validMobile(where, bizId, params.getMobile4(), productLineId);

        // 创建线索
        RawLeadsLib rawLeadsLib = newRawLeadsLib(productLineId, params);
        // Length limits are checked on the built entity, so defaulted fields such as the generated
        // number are checked too.
        rawLeadsImportService.validateDataLength(rawLeadsLib);
        // 校验必填字段
        List<LeadsConfBaseDto> columns = leadsConfService.listAllEnable(bizId, params.getProductLineId());
        // With no enabled field configuration for the product line, no field is treated as
        // required.
        if (CollectionUtils.isNotEmpty(columns)) {
            validRequired(rawLeadsLib, columns);
        }
        // 创建or更新客户
        rawLeadsImportService.saveOrUpdateCustomer(rawLeadsLib, where, ModuleType.LEADS_ADD.getCode());
        // 创建or更新线索
        LeadsLib leadsLib = rawLeadsImportService.saveOrUpdateLeads(rawLeadsLib, where, ModuleType.LEADS_ADD.getCode());
        // Auto-created tag ids returned by the lead upsert are appended to the requested tags. The
        // merged list is written back into `params` because `saveTags` reads it from there. With
        // no requested tags, a new list holds only the auto tags.
        List<String> tagIds = params.getTagIds();
        // 处理自动挂载的标签
        List<String> autoCreateTagIds = leadsLib.getAutoCreateTagIds();
        if (CollectionUtils.isNotEmpty(autoCreateTagIds)) {
            if (CollectionUtils.isEmpty(tagIds)) {
                tagIds = Lists.newArrayList();
            }
            tagIds.addAll(autoCreateTagIds);
            params.setTagIds(tagIds);
        }
        // 挂载标签
        leadsTagService.saveTags(leadsLib.getId(), params.getTagIds(), null, CustomerFollowType.MOD_TAG.getValue());
        // 创建线索
        rawLeadsLibMapper.insert(rawLeadsLib);
        // Extension failures are logged and swallowed. Because the exception never leaves `add`,
        // the transaction is not rolled back and the lead is still created and bound.
        try {
            // 线索扩展
            leadsBusinessExtensionService.saveLeadsExtension(rawLeadsLib);
        } catch (Exception e) {
            log.error("save leads extension error: ", e);
        }
        // 绑定到员工
        BindingReqDto binding = BindingReqDto.builder()
                .leadsIdList(Collections.singletonList(leadsLib.getId()))
                .toBindingUserId(userId)
                .fromLeadsType(LeadsType.LEADS.getValue())
                .toLeadsType(leadsType)
                .sourceType(SourceType.MANUAL)
                // 手动录入的，属于从无到有
                .operatorType(OperatorType.SINGLE_TYPE_IN)
                .build();

        // 构建当前用户信息
        CurrentUserInfo currentUser = new CurrentUserInfo();
        // The operator is the logged-in user even when the lead is bound to another user resolved
        // from the request.
        currentUser.setBizId(bizId);
        currentUser.setCorpId(corpId);
        currentUser.setId(LoginUtils.getCurrentUserId());

        // Moves the lead from the general leads state into the requested private or temp library
        // of the target user, recorded as a manual single entry.
        transferService.binding(binding, currentUser);
        return rawLeadsLib;
    }

    /**
     * Builds the raw lead entity from the request, resolving number-based references to ids.
     * Creator, importer and allocator fields all use the logged-in user, not the target user of
     * `add`.
     */
    private RawLeadsLib newRawLeadsLib(Long productLineId, RawLeadsAddReq params) {
        Long userId = LoginUtils.getCurrentUserId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        String corpId = LoginUtils.getCurrentUserCorpId();

        // 获取第一个阶段
        StageDto stageDto = scrmStageService.getFirstStage(bizId);
        // Every new lead starts at the tenant's first stage; a tenant with no stage cannot add
        // leads.
        Preconditions.checkArgument(stageDto != null, "初始阶段不存在或已删除。");
        Long stageId = stageDto.getId();

        // 获取渠道ID
        Long channelId = -1L;
        // When no channel number is given, the stored channel id stays `-1`. A given number that
        // cannot be found fails the add instead of falling back to `-1`.
        if (StringUtils.isNotBlank(params.getChannelId())) {
            ChannelDto channelDto = scrmChannelService.getByNum(bizId, params.getChannelId());
            Preconditions.checkArgument(channelDto != null, "数据渠道不存在或已删除");
            channelId = channelDto.getId();
        }

        // 获取推广人ID
        Long marketUserId = -1L;
        // Same rule as the channel: blank gives `-1`, an unknown number throws.
        if (StringUtils.isNotBlank(params.getMarketUserId())) {
            Long uid = scrmUserService.getIdByNum(params.getMarketUserId());
            Preconditions.checkArgument(uid != null, "推广人不存在或已删除");
            marketUserId = uid;
        }

        // 获取地区ID
        String areaId = params.getAreaId();
        // An explicit area id from the request is kept as is. Otherwise the area is looked up from
        // the main mobile, and only a 6-character result is stored. For example, a 4-character
        // lookup result is logged and stored as null.
        if (StringUtils.isBlank(areaId)) {
            areaId = areaService.getIdByMobile(params.getMobile());
            if (StringUtils.isBlank(areaId)) {
                areaId = null;
            } else if (areaId.length() != 6) {
                log.info("unknown area, mobile:{}, areaId:{}", params.getMobile(), areaId);
                areaId = null;
            }
        }

        // 此处需要set "-1" - "0" 的字段
        RawLeadsLib rawLeadsLib = new RawLeadsLib();
        // Properties are copied first and the fields below are set afterwards, so any request
        // values for number, tenant, ids, source, allocation or audit fields are overwritten.
        BeanUtils.copyProperties(params, rawLeadsLib);
        rawLeadsLib.setNum(idGen.getNum());
        rawLeadsLib.setBizId(bizId);
        rawLeadsLib.setCorpId(corpId);
        rawLeadsLib.setProductLineId(productLineId);
        rawLeadsLib.setChannelId(channelId);
        rawLeadsLib.setMarketUserId(marketUserId);
        rawLeadsLib.setStageId(stageId);
        rawLeadsLib.setAreaId(areaId);
        rawLeadsLib.setSourceType(SourceType.MANUAL.getValue());
        // Manual entry has no import task, so both task ids use `-1`.
        rawLeadsLib.setImportTaskId(-1L);
        rawLeadsLib.setImportSubTaskId(-1L);
        rawLeadsLib.setImportUserId(userId);
        Date now = new Date();
        rawLeadsLib.setAllocTime(now);
        // Allocation type is set to private here regardless of the `leadsType` requested in `add`.
        rawLeadsLib.setAllocType(RawLeadsAllocRule.PRIVATE.getValue());
        rawLeadsLib.setAllocById(userId);
        rawLeadsLib.setAllocToUserId(userId);
        rawLeadsLib.setProcessSource(RawLeadsProcessSource.IMPORT.getType());
        rawLeadsLib.setCreateBy(userId);
        rawLeadsLib.setCreateTime(now);
        rawLeadsLib.setUpdateBy(userId);
        rawLeadsLib.setUpdateTime(now);
        return rawLeadsLib;
    }

    /**
     * Throws when the user has no free private library slot. Remaining slots are the configured
     * capacity minus the user's current private-library bindings. For example, capacity 50 with 49
     * bindings leaves 1 and passes, while 50 bindings leaves 0 and throws. A user with no rule, or
     * a rule without a private capacity, gets capacity 0, so every add into the private library
     * fails for that user.
     */
    private void validatePrivateCapacity(Long bizId, Long userId) {
        List<Long> userIds = Collections.singletonList(userId);
        // 用户的私海客户数量
        Map<Long, Integer> countMap = leadsBindingInfoMapper.getBindingCountByUserIds(bizId, userIds, LeadsType.PRIVATE_LIB.getValue());
        Integer bindingCount = countMap.getOrDefault(userId, 0);
        Map<Long, LeadsTransferRules> userRuleMap = leadsTransferRulesService.getUserRuleMap(bizId, userIds);
        LeadsTransferRules rule = userRuleMap.get(userId);
        Integer privateLibCapacity;
        if (rule != null && rule.getPrivateLibCapacity() != null) {
            privateLibCapacity = rule.getPrivateLibCapacity();
        } else {
            privateLibCapacity = 0;
            log.warn("找不到用户的私有库容量配置, bizId={}, userId={}", bizId, userId);
        }
        int remainCount = privateLibCapacity - bindingCount;
        log.info("私有库容量: {}/{}, bizId={}, userId={}", bindingCount, privateLibCapacity, bizId, userId);
        // Zero or negative remaining count both reject, so a user already over capacity is also
        // blocked.
        if (remainCount <= 0) {
            throw new IllegalArgumentException("私有库容量不足");
        }
    }

    /**
     * Mirrors `validatePrivateCapacity` but counts temp library bindings against the rule's temp
     * capacity. A missing rule or temp capacity again means capacity 0 and always throws.
     */
    private void validateTempCapacity(Long bizId, Long userId) {
        List<Long> userIds = Collections.singletonList(userId);
        // 用户的临时库客户数量
        Map<Long, Integer> countMap = leadsBindingInfoMapper.getBindingCountByUserIds(bizId, userIds, LeadsType.TEMP_LIB.getValue());
        Integer bindingCount = countMap.getOrDefault(userId, 0);
        Map<Long, LeadsTransferRules> userRuleMap = leadsTransferRulesService.getUserRuleMap(bizId, userIds);
        LeadsTransferRules rule = userRuleMap.get(userId);
        Integer tempLibCapacity;
        if (rule != null && rule.getTempLibCapacity() != null) {
            tempLibCapacity = rule.getTempLibCapacity();
        } else {
            tempLibCapacity = 0;
            log.warn("找不到用户的临时库容量配置, bizId={}, userId={}", bizId, userId);
        }
        int remainCount = tempLibCapacity - bindingCount;
        log.info("临时库容量: {}/{}, bizId={}, userId={}", bindingCount, tempLibCapacity, bizId, userId);
        if (remainCount <= 0) {
            throw new IllegalArgumentException("临时库容量不足");
        }
    }

    /**
     * Skips blank numbers. A number already used by a lead or raw lead on the product line is
     * rejected. A number that maps to a customer must match the customer already in `where`; if
     * `where` has none, that customer is stored in `where`. Example: the main mobile has customer
     * 7 and `mobile1` maps to customer 9, so the add fails; if `mobile1` also maps to 7, it
     * passes.
     */
    private void validMobile(WhereDto where, Long bizId, String mobile, Long productLineId){
        CustomerLib customerLib = where.getCustomer();
        if(StringUtils.isNotBlank(mobile)){
            WhereDto where1 = leadsWhereService.whereIs(bizId, mobile, productLineId);
            if (where1.getLeads() != null || where1.getExistsRawLeads() != null) {
                log.warn("该客户的线索已存在, mobile={}, productLineId={}", mobile, productLineId);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该客户的线索已存在");
            }
            CustomerLib customerLib1 = where1.getCustomer();
            if(customerLib1!=null){
                // `customerLib` was read before the lookup, so a customer adopted from `mobile1`
                // is not seen as `customerLib` when this method runs for `mobile2`. That call
                // compares against `where`'s customer again through a fresh read.
                if(customerLib==null){
                    where.setCustomer(customerLib1);
                }else if(!Objects.equals(customerLib.getId(),customerLib1.getId())){
                    log.warn("该客户的线索已存在, customer1.id={}, customer2.id={}", customerLib.getId(), customerLib1.getId());
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "录入的手机号对应到多个已存在的客户");
                }
            }
        }

    }

    private void validRequired(RawLeadsLib rawLeadsLib, List<LeadsConfBaseDto> columns) {
        Set<String> required = new HashSet<>();
        Map<String, String> requiredName = Maps.newHashMap();
        for (LeadsConfBaseDto col : columns) {
            if (col.getIsRequired() != 0) {
                required.add(col.getFieldName());
                requiredName.put(col.getFieldName(), col.getName());
            }
        }
        Field[] fields = RawLeadsLib.class.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            Column column = field.getAnnotation(Column.class);
            String columnName = column != null ? column.name() : field.getName();
            if (required.contains(columnName)) {
                try {
                    Object val = field.get(rawLeadsLib);
                    if (val == null) {
                        log.warn("字段 {} 为空, record:{}", columnName, rawLeadsLib);
                        throw new IllegalArgumentException(requiredName.get(columnName) + "为空");
                    }
                    // Non-string fields only need to be non-null. Strings must also contain a
                    // non-whitespace character.
                    if (field.getType() == String.class) {
                        String str = (String) val;
                        if (StringUtils.isBlank(str)) {
                            log.warn("字段 {} 为空, record:{}", columnName, rawLeadsLib);
                            throw new IllegalArgumentException(requiredName.get(columnName) + "为空");
                        }
                    }
                } catch (IllegalAccessException e) {
                    // A field that cannot be read is logged and skipped, so its required rule is
                    // not enforced.
                    log.error("Failed to access {}", columnName, e);
                }
            }
        }
    }
}
