package cn.mirevo.crm.sal.transfer.service.impl;

import cn.mirevo.crm.common.constants.ConstantField;
import cn.mirevo.crm.common.dto.conf.AllocRuleMatchResult;
import cn.mirevo.crm.common.dto.transfer.TransferRulesDto;
import cn.mirevo.crm.dal.dto.BusinessQuery;
import cn.mirevo.crm.dal.dto.LeadsListReqParam;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.conf.service.impl.LeadsAllocRedisSupport;
import cn.mirevo.crm.sal.leads.dto.req.TempListReqDto;
import cn.mirevo.crm.sal.leads.service.BusinessQueryService;
import cn.mirevo.crm.sal.leads.service.LeadsCommonService;
import cn.mirevo.crm.sal.transfer.service.TransferService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.utils.LoginUtils;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TransferServiceImpl implements TransferService {

    private static final Logger log = LoggerFactory.getLogger(TransferServiceImpl.class);

    @Autowired
    private AreaService areaService;

    @Autowired
    private LeadsBindingInfoMapper leadsBindingInfoMapper;

    @Autowired
    private LeadsAllocRedisSupport leadsAllocRedisSupport;

    @Autowired
    private ProductLineService productLineService;

    @Autowired
    private ScrmChannelService scrmChannelService;

    @Resource
    private LeadsCommonService leadsCommonService;

    @Autowired
    private BusinessQueryService businessQueryService;

    /**
     * 分配线索, 考虑分配规则的区域设置
     * @param leadsIdAreaIdMap
     * @param userIdRemainCapacity
     * @param areaManageEnable
     * @param userIdAreaListMap
     * @return
     */
    private Map<Long, Set<Long>> roundRobinDispatchValidateArea(Map<Long, String> leadsIdAreaIdMap,
                                                                Map<Long, Integer> userIdRemainCapacity,
                                                                Integer areaManageEnable, Map<Long, Set<String>> userIdAreaListMap) {

        log.info("roundRobinDispatchValidateArea leadsIdAreaIdMap:{}, userIdRemainMap:{}, areaManageEnable:{}, userIdAreaListMap:{}",
            leadsIdAreaIdMap, userIdRemainCapacity, areaManageEnable, userIdAreaListMap);
        if (Objects.isNull(leadsIdAreaIdMap) || leadsIdAreaIdMap.isEmpty()) {
            return Collections.emptyMap();
        }

        if (Objects.isNull(userIdRemainCapacity) || userIdRemainCapacity.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Long, Set<Long>> userIdLeadsIdListMap = Maps.newHashMap();
        int i = 0;
        List<Long> tmpUserIds = Lists.newArrayList(userIdRemainCapacity.keySet());
        for (Map.Entry<Long, String> entry : leadsIdAreaIdMap.entrySet()) {
            Long leadsId = entry.getKey();
            String areaId = entry.getValue();
            while (true) {
                Long userId = tmpUserIds.get(i);
                Set<Long> dispatchLeadsIds = userIdLeadsIdListMap.getOrDefault(userId, Sets.newHashSet());
                int remain = userIdRemainCapacity.getOrDefault(userId, 0);
                if (dispatchLeadsIds.size() >= remain) {
                    tmpUserIds.remove(i);

                    if (CollectionUtils.isEmpty(tmpUserIds)) {
                        break;
                    }

                    if (i >= tmpUserIds.size()) {
                        i = 0;
                    }
                    continue;
                }

                if (Objects.equals(areaManageEnable, 1)) {
                    Set<String> manageAreaIds = userIdAreaListMap.getOrDefault(userId, Sets.newHashSet());
                    if (!validateArea(manageAreaIds, areaId)) {
                        i++;
                    }
                }

                dispatchLeadsIds.add(leadsId);
                userIdLeadsIdListMap.put(userId, dispatchLeadsIds);
                i++;
                break;
            }

            if (CollectionUtils.isEmpty(tmpUserIds)) {
                break;
            }

            if (i >= tmpUserIds.size()) {
                i = 0;
            }
        }

        log.info("roundRobinDispatchValidateArea result:{}", userIdLeadsIdListMap);
        return userIdLeadsIdListMap;
    }

    private Map<Long, Integer> getCapacityRemain(Long bizId, List<Long> allocUserIds, Map<Long, TransferRulesDto> userIdTransferRulesMap, Integer toLeadsType) {
        Map<Long, Integer> userIdRemainCapacityMap = Maps.newHashMap();
        if (Objects.isNull(userIdTransferRulesMap) || userIdTransferRulesMap.isEmpty()) {
            return userIdRemainCapacityMap;
        }

        Map<Long, Integer> userIdBindingCountMap = leadsBindingInfoMapper.getBindingCountByUserIds(bizId, userIdTransferRulesMap.keySet(), toLeadsType);
        //TODO 缺少最高限定量检测
        for (Map.Entry<Long, TransferRulesDto> entry : userIdTransferRulesMap.entrySet()) {
            Long userId = entry.getKey();
            Integer bindingCount = userIdBindingCountMap.getOrDefault(userId, 0);
            int remainCapacity = 0;
            TransferRulesDto transferRulesDto = entry.getValue();
            if (Objects.nonNull(bindingCount)) {
                remainCapacity = transferRulesDto.getCapacity() - bindingCount;

                // 剩余数量决定是否进队列
                if(remainCapacity > 0){
                    userIdRemainCapacityMap.put(userId, remainCapacity);
                }
            }
        }
        return userIdRemainCapacityMap;
    }

    /**
     * 平均分配
     * @param userIds 用户集合
     * @param userIdRemainMap key为userId， value为可分配容量
     * @param leadsIds 线索leadsId集合
     * @return 分配结果
     */
    private Map<Long, Set<String>> roundRobinDispatch(List<Long> userIds, Map<Long, Integer> userIdRemainMap, Collection<String> leadsIds, Boolean isAverage) {
        log.info("roundRobinDispatch userIds:{}, userIdRemainMap:{}, bizIds:{}", userIds, userIdRemainMap, leadsIds);
        if(CollectionUtils.isEmpty(userIds) || userIdRemainMap.isEmpty() || CollectionUtils.isEmpty(leadsIds)) {
            return Collections.emptyMap();
        }
        Map<Long, Set<String>> userIdLeadsIdsMap = Maps.newHashMap();
        int i = 0;
        List<Long> tmpUserIds = Lists.newArrayList(userIds);
        if (isAverage) { // 如果需要随机分配
            log.info("tmpUserIds:{}", tmpUserIds);
            Collections.shuffle(tmpUserIds);
            log.info("tmpUserIds:{}", tmpUserIds);
        }
        for(String leadsId : leadsIds){
            while(true){
                Long userId = tmpUserIds.get(i);
                Set<String> dispatchUserIds = userIdLeadsIdsMap.getOrDefault(userId, Sets.newHashSet());
                int remain = userIdRemainMap.getOrDefault(userId, 0);

                if(dispatchUserIds.size() >= remain){
                    tmpUserIds.remove(i);
                    // 当剩余人数为0时，跳出
                    if(CollectionUtils.isEmpty(tmpUserIds)) {
                        break;
                    }
                    // 剔除人员后可能会出现i越界的情况
                    if(i >= tmpUserIds.size()) {
                        i = 0;
                    }
                    continue;
                }

                dispatchUserIds.add(leadsId);
                userIdLeadsIdsMap.put(userId, dispatchUserIds);
                i++;
                break;
            }

            if(CollectionUtils.isEmpty(tmpUserIds)) {
                break;
            }

            if(i >= tmpUserIds.size()) {
                i = 0;
            }
        }

        log.info("roundRobinDispatch result:{}", userIdLeadsIdsMap);
        return userIdLeadsIdsMap;
    }

    /**
     * 平均分配, 使用配置信息
     * @param bizId
     * @param allocRuleMatchResult 分配规则信息
     * @param userIds 用户
     * @param userIdRemainMap
     * @param leadsIds
     * @return
     */
    private Map<Long, Set<String>> roundRobinDispatch(Long bizId, AllocRuleMatchResult allocRuleMatchResult, List<Long> userIds, Map<Long, Integer> userIdRemainMap, Collection<String> leadsIds, Boolean isAverage) {
        log.info("roundRobinDispatch userIds:{}, userIdRemainMap:{}, leadsIds:{}, allocRuleMatchResult:{}", userIds, userIdRemainMap, leadsIds, allocRuleMatchResult);
        Long ruleId = allocRuleMatchResult.getRuleId();
        int allocMode = allocRuleMatchResult.getAllocMode();
        List<Integer> ratio = allocRuleMatchResult.getRatio();

        if(CollectionUtils.isEmpty(userIds) || userIdRemainMap.isEmpty() || CollectionUtils.isEmpty(leadsIds)) {
            return Collections.emptyMap();
        }

        Set<Long> redisUserIds;
        if (!leadsAllocRedisSupport.exist(bizId, ruleId)) {
            leadsAllocRedisSupport.setRedisAllocKey(bizId, ruleId, allocRuleMatchResult.getUserIds(), allocMode, ratio);
            redisUserIds = Sets.newHashSet(allocRuleMatchResult.getUserIds());
        } else {
            redisUserIds = Sets.newHashSet(leadsAllocRedisSupport.getAllocTargetIds(bizId, ruleId));
        }

        List<Long> tmpUserIds = Lists.newArrayList(redisUserIds);
        Map<Long, Set<String>> userIdLeadsIdsMap = Maps.newHashMap();
        Long size = leadsAllocRedisSupport.size(bizId, ruleId);
        for(String leadsId : leadsIds){
            while(true){
                Long nextIndex = leadsAllocRedisSupport.nextIndex(bizId, ruleId, size);
                Long userId = leadsAllocRedisSupport.index(bizId, ruleId, nextIndex);
                log.info("roundRobinDispatch userId:{}", userId);
                Set<String> dispatchUserIds = userIdLeadsIdsMap.getOrDefault(userId, Sets.newHashSet());
                log.info("roundRobinDispatch dispatchUserIds:{}", dispatchUserIds);
                int remain = userIdRemainMap.getOrDefault(userId, 0);
                log.info("roundRobinDispatch remain:{}", remain);

                if(dispatchUserIds.size() < remain){
                    dispatchUserIds.add(leadsId);
                    userIdLeadsIdsMap.put(userId, dispatchUserIds);
                    log.info("roundRobinDispatch dispatchUserIds:{}, userIdLeadsIdsMap:{}", dispatchUserIds, userIdLeadsIdsMap);
                    break;
                }

                if (!tmpUserIds.contains(userId)) {
                    continue;
                }
                tmpUserIds.remove(userId);

                // 当剩余人数为0时，跳出
                if(CollectionUtils.isEmpty(tmpUserIds)) {
                    break;
                }
            }

            if(CollectionUtils.isEmpty(tmpUserIds)) {
                break;
            }
        }

        log.info("roundRobinDispatch result:{}", userIdLeadsIdsMap);
        return userIdLeadsIdsMap;
    }

    /**
     * 平均分配, 使用配置信息
     * @param bizId
     * @param allocRuleMatchResult 分配规则信息
     * @param leadsIds
     * @return
     */
    private Map<Long, Set<Long>> roundRobinDispatch(Long bizId, AllocRuleMatchResult allocRuleMatchResult, Collection<Long> leadsIds, Boolean randomSort) {
        log.info("roundRobinDispatch allocRuleMatchResult:{}, leadsIds:{}", allocRuleMatchResult, leadsIds);
        List<Long> deptIds = allocRuleMatchResult.getDeptIds();
        Long ruleId = allocRuleMatchResult.getRuleId();
        int allocMode = allocRuleMatchResult.getAllocMode();
        List<Integer> ratio = allocRuleMatchResult.getRatio();

        if(CollectionUtils.isEmpty(deptIds) || CollectionUtils.isEmpty(leadsIds)) {
            return Collections.emptyMap();
        }

        if (!leadsAllocRedisSupport.exist(bizId, ruleId)) {
            leadsAllocRedisSupport.setRedisAllocKey(bizId, ruleId, deptIds, allocMode, ratio);
        }

        Map<Long, Set<Long>> deptIdLeadsIdsMap = Maps.newHashMap();
        Long size = leadsAllocRedisSupport.size(bizId, ruleId);
        for(Long leadsId : leadsIds){
            Long nextIndex = leadsAllocRedisSupport.nextIndex(bizId, ruleId, size);
            Long deptId = leadsAllocRedisSupport.index(bizId, ruleId, nextIndex);
            log.info("alloc,leadsId:{},index:{},deptId:{}", leadsId, nextIndex, deptId);
            Set<Long> dispatchDeptIds = deptIdLeadsIdsMap.getOrDefault(deptId, Sets.newHashSet());
            dispatchDeptIds.add(leadsId);
            deptIdLeadsIdsMap.put(deptId, dispatchDeptIds);
        }

        log.info("roundRobinDispatch result:{}", deptIdLeadsIdsMap);
        return deptIdLeadsIdsMap;
    }

    private List<LeadsBindingInfo> selectAllLeadsBindingInfoByParams(Long bizId, String selectParams, Integer customerType) {
        TempListReqDto reqDto;
        try {
            reqDto = JacksonUtil.str2Obj(selectParams, TempListReqDto.class);
            reqDto.setIsSelectAll(NumberUtils.INTEGER_ONE);
        } catch (Exception ex) {
            log.info("selectAllLeadsBindingInfoByParams,selectParams:{}转成TempListReqDto对象失败", selectParams);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "全选参数不合法");
        }

        LeadsListReqParam leadsListReqParam = buildParam(bizId, customerType, reqDto, null);
        // 按订单条件未查到客户时没有可查询的线索
        if (leadsListReqParam == null) {
            return null;
        }
        if (StringUtils.isBlank(leadsListReqParam.getOrderStr())) {
            leadsListReqParam.setOrderStr(" a.binding_time desc");
        }
        //根据负责人Id查询客户ID集合
        if (StringUtils.isNotBlank(reqDto.getBelongsUserId())) {
            List<String> contactIds = leadsCommonService.getContactUserId(reqDto.getBelongsUserId(), bizId);
            if(org.apache.commons.collections4.CollectionUtils.isEmpty(contactIds)){
                return Lists.newArrayList();
            }
            leadsListReqParam.setContactIds(contactIds);
        }
        //根据订单用户Id、订单号、产品Id、外部产品Id查询客户Id
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(reqDto.getOrderUserIds()) ||
                StringUtils.isNotBlank(reqDto.getOrderNo()) ||
                StringUtils.isNotBlank(reqDto.getProductId()) ||
                StringUtils.isNotBlank(reqDto.getOutProductId())) {
            List<String> ccCustomerNums = null;
            try {
                ccCustomerNums = leadsCommonService.getCustomerNumByOrder(bizId, reqDto.getOrderUserIds(), reqDto.getOrderNo(), reqDto.getProductId(), reqDto.getOutProductId());
            } catch (Exception e) {
                log.error("selectAllLeadsBindingInfoByParams: 获取客户Id异常", e);
            }
            log.info("selectAllLeadsBindingInfoByParams: bizId:{}, orderUserIds:{}, orderNo:{}, productId:{}, outProductId:{},ccCustomerNums: {}", bizId, reqDto.getOrderUserIds(), reqDto.getOrderNo(), reqDto.getProductId(), reqDto.getOutProductId(), ccCustomerNums);
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(ccCustomerNums)) {
                return null;
            }
            leadsListReqParam.setCustomerNums(ccCustomerNums);
        }
        leadsListReqParam.setHasPage(NumberUtils.INTEGER_ONE);
        return leadsBindingInfoMapper.queryBindingLeadsList(leadsListReqParam);
    }

    private LeadsListReqParam buildParam(Long bizId, Integer customerType, TempListReqDto param, PageDto pageDto) {
        if (NumberUtils.INTEGER_ONE.equals(param.getIsSelectAll())) {
            pageDto = new PageDto();
            pageDto.setPageSize(ConstantField.SELECT_ALL_PAGE_SIZE);
        }
        LeadsListReqParam leadsListReqParam = LeadsListReqParam.builder()
                .remainDay(param.getRemainDay())
                .bizId(bizId)
                .bindingUserId(LoginUtils.getCurrentUserId())
                .bindTimeBegin(param.getBindingTimeBegin())
                .createTimeBegin(param.getCreateTimeBegin())
                .createTimeEnd(param.getCreateTimeEnd())
                .bindTimeEnd(param.getBindingTimeEnd())
                .flushTimeBegin(param.getFlushTimeBegin())
                .flushTimeEnd(param.getFlushTimeEnd())
                .areaId(param.getAreaId()!=null ? areaService.getPrefix(param.getAreaId()) : null)
                .pageNum(pageDto != null && pageDto.getPageNum() > 0 ? pageDto.getPageNum() : 1)
                .pageSize(pageDto != null && pageDto.getPageSize() > 0 ? pageDto.getPageSize() : 20)
                .sourceType(param.getSourceType())
                .stageId(param.getStageId())
                .excludeBindByMyself(param.getExcludeBindByMyself())
                .customerType(customerType)
                .tagIds(param.getTagIds())
                .query(param.getQuery())
                .isAssociateWework(param.getIsAssociateWework())
                .isAssociateOfficial(param.getIsAssociateOfficial())
                .isAssociateMini(param.getIsAssociateMini())
                .build();
        if (pageDto == null) {
            leadsListReqParam.setHasPage(0);
        } else {
            leadsListReqParam.setHasPage(1);
            leadsListReqParam.setPageNum(pageDto.getPageNum() <= 0 ? 1 : pageDto.getPageNum());
            leadsListReqParam.setPageSize(pageDto.getPageSize() <= 0 ? 20 : pageDto.getPageSize());
        }

        if (param.getProductLineNum() != null) {
            leadsListReqParam.setProductLineId(productLineService.getProductLineId(param.getProductLineNum()));
        }
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(param.getChannelNums())) {
            Map<String, Long> numIdMap = scrmChannelService.getIdByNums(bizId, param.getChannelNums());
            leadsListReqParam.setChannelIds(Lists.newArrayList(numIdMap.values()));
        }
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(param.getBusinessQueries())) {
            StringBuilder builder = new StringBuilder();
            for (BusinessQuery query : param.getBusinessQueries()) {
                String line = businessQueryService.buildBusinessQuery(bizId, query, "b", 2);
                builder.append(line);
                builder.append("\n");
            }
            leadsListReqParam.setBusinessQuery(builder.toString());
        }
        //根据订单用户Id、订单号、产品Id、外部产品Id查询客户Id
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(param.getOrderUserIds()) ||
                StringUtils.isNotBlank(param.getOrderNo()) ||
                StringUtils.isNotBlank(param.getProductId()) ||
                StringUtils.isNotBlank(param.getOutProductId())) {
            List<String> ccCustomerNums = null;
            try {
                ccCustomerNums = leadsCommonService.getCustomerNumByOrder(bizId, param.getOrderUserIds(), param.getOrderNo(), param.getProductId(), param.getOutProductId());
            } catch (Exception e) {
                log.error("buildParam: transferService, 获取客户Id异常", e);
            }
            log.info("buildParam: transferService, bizId:{}, orderUserIds:{}, orderNo:{}, productId:{}, outProductId:{},ccCustomerNums: {}", bizId, param.getOrderUserIds(), param.getOrderNo(), param.getProductId(), param.getOutProductId(), ccCustomerNums);
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(ccCustomerNums)) {
                return null;
            }
            leadsListReqParam.setCustomerNums(ccCustomerNums);
        }
        return leadsListReqParam;
    }




}
