/*
 * Serves the leads statistics and "my students" screens. It counts leads by library type or by
 * stage, counts stages for a department or user scope, lists the current user's bound leads and
 * their total, reports a leads' charge and remaining amounts, and requests a phone batch id for
 * chosen leads. Each public method reads the current user or business id from the login context,
 * so calls must run for a logged-in user. The list, the count and the select-all batch path share
 * buildParam, which turns a request into mapper filters with the binding user pinned to the
 * logged-in user. Both counting methods pad missing groups with zero, using either the stage list
 * or the LeadsType constants, so each group keeps a fixed position in the returned list.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.enums.JyxbAccountType;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.utils.DateUtil;
import cn.mirevo.crm.dal.dto.LeadsListReqParam;
import cn.mirevo.crm.dal.jyxb.entity.TTradeAccount;
import cn.mirevo.crm.dal.jyxb.entity.TTradeAccountRel;
import cn.mirevo.crm.dal.jyxb.entity.UserScholarBasicInfo;
import cn.mirevo.crm.dal.jyxb.entity.UserUnion;
import cn.mirevo.crm.dal.jyxb.mapper.TTradeAccountMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TTradeAccountRelMapper;
import cn.mirevo.crm.dal.jyxb.mapper.UserScholarBasicInfoMapper;
import cn.mirevo.crm.dal.jyxb.mapper.UserUnionMapper;
import cn.mirevo.crm.dal.leads.dto.LeadsCustomerGroupItem;
import cn.mirevo.crm.dal.leads.dto.LeadsCustomerGroupReq;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsExtInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsExtInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.leads.LeadsManageResp;
import cn.mirevo.crm.sal.leads.dto.TeacherName2Amount;
import cn.mirevo.crm.sal.leads.dto.req.AmountReq;
import cn.mirevo.crm.sal.leads.dto.req.DeptAndUserLibStageCountReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsStatisticsCountReq;
import cn.mirevo.crm.sal.leads.dto.req.MyStudentReq;
import cn.mirevo.crm.sal.leads.dto.resp.RemainAmountResp;
import cn.mirevo.crm.sal.leads.service.LeadsOperateService;
import cn.mirevo.crm.sal.leads.service.LeadsStatisticsService;

import com.alibaba.fastjson.JSONArray;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.CachePhoneService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmCallService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.CustomerDto;
import com.kuaike.scrm.common.service.dto.req.AppCalledReqDto;
import com.kuaike.scrm.common.service.dto.resp.AppCalledRespDto;
import com.kuaike.scrm.common.service.dto.resp.BatchPhoneDto;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 线索统计服务实现
 */
@Service
public class LeadsStatisticsServiceImpl implements LeadsStatisticsService {

    private static final Logger log = LoggerFactory.getLogger(LeadsStatisticsServiceImpl.class);

    @Autowired
    private LeadsLibMapper leadsLibMapper;
    @Autowired
    private LeadsBindingInfoMapper leadsBindingInfoMapper;

    @Autowired
    private ScrmChannelService scrmChannelService;

    @Autowired
    private ProductLineService productLineService;

    @Autowired
    private AreaService areaService;

    @Autowired
    private LeadsExtInfoMapper leadsExtInfoMapper;

    @Autowired
    private LeadsOperateService leadsOperateService;

    /**
     * Supplies the stage list of a business; both counting methods emit one count per stage, in
     * the order this service returns the stages.
     */
    @Autowired
    private ScrmStageService stateService;

    /**
     * Supplies the node ids and user ids the current user manages; these limit which departments
     * and users the statistics may cover.
     */
    @Autowired
    private UserRoleCommonService userRoleCommonService;

    /**
     * Used only by getPhoneBatchId to turn a list of customers into a phone batch id.
     */
    @Autowired
    private CachePhoneService cachePhoneService;

    @Autowired
    private NodeService nodeService;

    @Autowired
    private ScrmUserService scrmUserService;

    /**
     * This mapper and the account-relation, scholar and union mappers below are read only by
     * queryRemainAmount to split a student's balance.
     */
    @Autowired
    private TTradeAccountMapper tTradeAccountMapper;

    @Autowired
    private TTradeAccountRelMapper tradeAccountRelMapper;

    @Autowired
    private UserScholarBasicInfoMapper userScholarBasicInfoMapper;

    @Autowired
    private UserUnionMapper userUnionMapper;

    /**
     * Asked by myStudentList whether any phone of each listed leads was called in the last day.
     */
    @Autowired
    private ScrmCallService scrmCallService;

    /**
     * Counts leads per group for the current business and sums the counts by group id. It issues
     * up to four grouped queries: one for the public library, one for the department library, one
     * for the bound libraries (temporary, private, contract) and one for whatever types remain.
     * The request's value set is consumed as each step runs, so a type handled by an earlier step
     * is not counted again by the final catch-all query.
     */
    @Override
    public List<Long> leadsStatisticsCount(LeadsStatisticsCountReq req) {
        req.validate();
        // The business and the user come from the login context, not from the request.
        Long bizId = LoginUtils.getCurrentUserBizId();
        Long userId = LoginUtils.getCurrentUserId();
        log.info("leadsStatisticsCount with bizId={},userId={},req={}", bizId, userId, req);


        // type=1,查询线索库统计

        // 首先把所有的请求的类型转为Integer
        List<Integer> allValues = JSONArray.parseArray(JSONArray.toJSONString(req.getValues()), Integer.class);

        // allValues is a converted copy taken before the defaulting and the removals below, so it
        // still holds the caller's types in their order and with any repeats; the output for type
        // 1 follows it.
        LeadsCustomerGroupReq groupReq = new LeadsCustomerGroupReq();
        groupReq.setBizId(bizId);
        // The group ids read back are compared with library type values when the type is 1 and
        // with stage ids otherwise.
        groupReq.setType(req.getType());
        // An empty selection means the six library types listed here; this swaps in a new mutable
        // set, which the steps below shrink.
        if (CollectionUtils.isEmpty(req.getValues())) {
            req.setValues(Sets.newHashSet(LeadsType.PUBLIC_LIB.getValue(),
                LeadsType.ABANDON_LIB.getValue(),
                LeadsType.DEPT_LIB.getValue(),
                LeadsType.TEMP_LIB.getValue(),
                LeadsType.PRIVATE_LIB.getValue(),
                LeadsType.CONTRACT_LIB.getValue()
            ));
        }
        // 统计公海数据
        Map<Integer, Long> groupId2Count = Maps.newHashMap();
        // The same groupReq is reused by every step, so each step overwrites the customer types
        // and sets or clears the binding filters it needs; the public library step runs first,
        // with no binding filter yet set.
        if (req.getValues().contains(LeadsType.PUBLIC_LIB.getValue())) {
            groupReq.setCustomerTypes(Lists.newArrayList(LeadsType.PUBLIC_LIB.getValue()));
            List<LeadsCustomerGroupItem> list = leadsLibMapper.groupByLeadsType(groupReq);
            if (CollectionUtils.isNotEmpty(list)) {
                for (LeadsCustomerGroupItem item : list) {
                    // Counts from several steps can share a group id, for example the same stage
                    // in two libraries when the type is not 1, so each step adds to the running
                    // total: 3 in public plus 4 in department gives 7.
                    groupId2Count.put(item.getGroupId(), item.getCount() + groupId2Count.getOrDefault(item.getGroupId(), 0L));
                }
            }
            if (CollectionUtils.isNotEmpty(req.getValues())) {
                // Removing the handled type keeps the catch-all query at the end from counting it
                // a second time.
                req.getValues().remove(LeadsType.PUBLIC_LIB.getValue());
            }
        }

        // 先查询部门库的数量
        if (req.getValues().contains(LeadsType.DEPT_LIB.getValue())) {
            groupReq.setCustomerTypes(Lists.newArrayList(LeadsType.DEPT_LIB.getValue()));
            // With useRole the department library is limited to the nodes the user manages;
            // without it no department filter is set.
            if (req.isUseRole()) {
                groupReq.setBindingDepartIds(userRoleCommonService.getManageNodeIds());
            }
            List<LeadsCustomerGroupItem> list = leadsLibMapper.groupByLeadsType(groupReq);
            if (CollectionUtils.isNotEmpty(list)) {
                for (LeadsCustomerGroupItem item : list) {
                    groupId2Count.put(item.getGroupId(), item.getCount() + groupId2Count.getOrDefault(item.getGroupId(), 0L));
                }
            }
            if (CollectionUtils.isNotEmpty(req.getValues())) {
                req.getValues().remove(LeadsType.DEPT_LIB.getValue());
            }
        }
        // 需要查询leadsBindingInfo表的数据
        Set<Integer> leadsBindingInfoSet = Sets.newHashSet(LeadsType.TEMP_LIB.getValue(),
            LeadsType.PRIVATE_LIB.getValue(),
            LeadsType.CONTRACT_LIB.getValue());
        // Only the bound types that were requested are queried here; values {PRIVATE_LIB,
        // ABANDON_LIB} query PRIVATE_LIB in this step and leave ABANDON_LIB for the final step.
        Collection<Integer> leadsBindingInfoRemains = CollectionUtils.intersection(req.getValues(), leadsBindingInfoSet);
        if (CollectionUtils.isNotEmpty(leadsBindingInfoRemains)) {

            groupReq.setCustomerTypes(Lists.newArrayList(leadsBindingInfoRemains));
            // With useRole the bound libraries are limited to the current user's own bindings, and
            // the department filter from the step above is cleared so the two conditions are not
            // combined.
            if (req.isUseRole()) {
                groupReq.setBindingUserIds(Lists.newArrayList(userId));
                groupReq.setBindingDepartIds(null);
            }
            List<LeadsCustomerGroupItem> list = leadsLibMapper.groupByLeadsType(groupReq);
            if (CollectionUtils.isNotEmpty(list)) {
                for (LeadsCustomerGroupItem item : list) {
                    groupId2Count.put(item.getGroupId(), item.getCount() + groupId2Count.getOrDefault(item.getGroupId(), 0L));
                }
            }
            if (CollectionUtils.isNotEmpty(req.getValues())) {
                req.getValues().removeAll(leadsBindingInfoSet);
            }
        }
        // Whatever is left, such as the abandon library or any other type value, is counted with
        // both binding filters cleared, because earlier steps may have set them.
        if (CollectionUtils.isNotEmpty(req.getValues())) {
            groupReq.setCustomerTypes(req.getValues());
            groupReq.setBindingDepartIds(null);
            groupReq.setBindingUserIds(null);
            List<LeadsCustomerGroupItem> list = leadsLibMapper.groupByLeadsType(groupReq);
            if (CollectionUtils.isNotEmpty(list)) {
                for (LeadsCustomerGroupItem item : list) {
                    groupId2Count.put(item.getGroupId(), item.getCount() + groupId2Count.getOrDefault(item.getGroupId(), 0L));
                }
            }
        }

        List<Long> resultList = Lists.newArrayList();
        // type=1按线索库统计，否则按阶段统计
        if (req.getType() == 1) {
            // If nothing was requested, or the request named as many distinct types as LeadsType
            // has constants, one count per constant is emitted in declaration order. Otherwise one
            // count per requested value is emitted in the caller's order, so values [3,1] give
            // [count of 3, count of 1], with 0 for a group that returned nothing.
            if (CollectionUtils.isEmpty(allValues) || Sets.newHashSet(allValues).size() == LeadsType.values().length) {
                //查询全部线索库统计
                for (LeadsType leads : LeadsType.values()) {
                    resultList.add(groupId2Count.getOrDefault(leads.getValue(), 0L));
                }
            } else {
                for (Integer value : allValues) {
                    resultList.add(groupId2Count.getOrDefault(value, 0L));
                }
            }
        } else {
            // For stage grouping there is one entry per stage of the business, in list order;
            // stage ids are narrowed to int to match the Integer group ids, and a stage with no
            // leads reports 0.
            List<StageDto> stageDtos = stateService.getAllStage(bizId);
            for (StageDto stageDto : stageDtos) {
                resultList.add(groupId2Count.getOrDefault(stageDto.getId().intValue(), 0L));
            }
        }
        return resultList;
    }

    /**
     * Returns one count per stage of the business for leads in the department library (libType 1)
     * or in users' own libraries (libType 2), limited to the caller's permitted scope. Any other
     * libType, or an empty scope, gives all zeros. The mapper returns a stage-id-to-count map,
     * which is then lined up against the stage list.
     */
    @Override
    public List<Long> deptAndUserLibStageCount(DeptAndUserLibStageCountReq req) {
        log.info("deptAndUserLibStageCount with req={}", req);

        req.validate();
        Long bizId = LoginUtils.getCurrentUserBizId();
        Map<Integer, Long> stageId2Count = null;
        // 如果是部门库，先得到对应的部门id
        if (req.getLibType().equals(NumberUtils.INTEGER_ONE)) {
            Set<Long> nodeIds = getDeptIds(req, bizId);

            // 先把这些的统计结果查询出来，然后按照统计结果，结合当前返回的阶段去补0
            if (CollectionUtils.isEmpty(nodeIds)) {
                stageId2Count = Maps.newHashMap();
            } else {
                // Stages absent from the returned map are padded with 0 when the result is built
                // below.
                stageId2Count = leadsLibMapper.queryStageCountInDeptLibByBindingDeptIds(nodeIds);
            }
        } else if (req.getLibType().equals(NumberUtils.INTEGER_TWO)) {
            Set<Long> allUserIds = getUserIds(req, bizId);

            if (CollectionUtils.isEmpty(allUserIds)) {
                stageId2Count = Maps.newHashMap();
            } else {
                stageId2Count = leadsLibMapper.queryStageCountInUserLibByBindingUserIds(allUserIds);
            }
        } else {
            stageId2Count = Maps.newHashMap();
        }

        List<Long> resultList = Lists.newArrayList();
        // Output positions follow the stage list, so the department branch and the user branch
        // line up the same way.
        List<StageDto> stageDtos = stateService.getAllStage(bizId);
        for (StageDto stageDto : stageDtos) {
            resultList.add(stageId2Count.getOrDefault(stageDto.getId().intValue(), 0L));
        }
        return resultList;
    }

    /**
     * Resolves the department ids whose department library may be counted. With a selection, the
     * chosen department numbers are mapped to ids, widened with their descendants and intersected
     * with the permitted set. In this branch the permitted set is the managed node ids as returned
     * plus the user's own node, without descendants. With no selection, the managed nodes are
     * widened with all their descendants and the user's own node is added. Example: managing node
     * 10 with child 11, no selection gives {10, 11, own node}, while selecting 10 gives {10}
     * unless 11 is itself among the managed ids.
     */
    private Set<Long> getDeptIds(DeptAndUserLibStageCountReq req, Long bizId) {
        Set<Long> nodeIds = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(req.getSelectDeptIds())) {

            Set<Long> haveRightNodeIds = Sets.newHashSet();
            Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
            if (CollectionUtils.isNotEmpty(manageNodeIds)) {
                haveRightNodeIds.addAll(manageNodeIds);
            }
            CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
            // The user's own node is permitted even when the user manages no nodes.
            haveRightNodeIds.add(currentUser.getUserNodeId());

            Set<Long> selectNodeIds = Sets.newHashSet();
            if (CollectionUtils.isNotEmpty(req.getSelectDeptIds())) {
                // 先获取选中的部门的id
                Map<String, Long> nodeNum2Ids = nodeService.getIdByNums(bizId, req.getSelectDeptIds());
                if (MapUtils.isNotEmpty(nodeNum2Ids)) {
                    // 获取指定部门下的子部门id，包括自己
                    Set<Long> selfAndAllSubNodeIds = nodeService.getPosterityIds(nodeNum2Ids.values(),
                        bizId);
                    if (CollectionUtils.isNotEmpty(selfAndAllSubNodeIds)) {
                        selectNodeIds.addAll(selfAndAllSubNodeIds);
                    }
                    if (CollectionUtils.isNotEmpty(nodeNum2Ids.values())) {
                        // The resolved ids are also added directly, so the selected departments
                        // themselves are kept even if the descendant lookup returns nothing.
                        selectNodeIds.addAll(nodeNum2Ids.values());
                    }
                }
            }
            // Selected departments outside the permitted set are dropped without error; if none
            // remain, the caller reports all zeros.
            nodeIds = Sets.newHashSet(CollectionUtils
                .intersection(selectNodeIds, haveRightNodeIds));

        } else {
            //找到自己负责的部门及所有子部门
            Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();

            if (CollectionUtils.isNotEmpty(manageNodeIds)) {
                Set<Long> allManagerNodeIds = nodeService.getPosterityIds(manageNodeIds, bizId);
                if (CollectionUtils.isNotEmpty(allManagerNodeIds)) {
                    nodeIds.addAll(allManagerNodeIds);
                }
            }
            CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
            nodeIds.add(currentUser.getUserNodeId());
        }
        return nodeIds;
    }

    /**
     * Resolves the user ids whose own libraries may be counted. With no department and no user
     * selected, the result is every managed user plus the current user. Otherwise the selection
     * becomes all users in the chosen departments and their descendants plus the users picked by
     * number, intersected with the managed users plus self. Example: self 1, managed {2,3}, a
     * chosen department holding users 3 and 4 gives {3}.
     */
    private Set<Long> getUserIds(DeptAndUserLibStageCountReq req, Long bizId) {
        Set<Long> allUserIds = Sets.newHashSet();

        Long userId = LoginUtils.getCurrentUserId();
        // The double negation reads as: neither departments nor users were selected.
        if (!CollectionUtils.isNotEmpty(req.getSelectDeptIds()) &&
            !CollectionUtils.isNotEmpty(req.getSelectUserIds())) {
            // 当前用户可以负责的
            Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
            if (CollectionUtils.isNotEmpty(manageUserIds)) {
                allUserIds.addAll(manageUserIds);
            }
            allUserIds.add(userId);
        } else {
            // 当前用户可以负责的
            Set<Long> haveRightUserIds = userRoleCommonService.getManageUserIds();
            // The current user is added to the permitted set, so selecting oneself is always
            // allowed.
            haveRightUserIds.add(userId);

            Set<Long> selectUserIds = Sets.newHashSet();
            Set<Long> allDeptIds = Sets.newHashSet();

            if (CollectionUtils.isNotEmpty(req.getSelectDeptIds())) {
                // 先获取选中的部门的id
                Map<String, Long> nodeNum2Ids = nodeService.getIdByNums(bizId, req.getSelectDeptIds());
                if (MapUtils.isNotEmpty(nodeNum2Ids)) {
                    // 获取指定部门下的子部门id，包括自己
                    Set<Long> selfAndAllSubNodeIds = nodeService.getPosterityIds(nodeNum2Ids.values(),
                        bizId);
                    allDeptIds.addAll(selfAndAllSubNodeIds);
                }
            }
            if (CollectionUtils.isNotEmpty(allDeptIds)) {
                Set<Long> deptUserIds = scrmUserService.queryIdsByNodeIds(allDeptIds);
                if (CollectionUtils.isNotEmpty(deptUserIds)) {
                    selectUserIds.addAll(deptUserIds);
                }
            }

            // 如果勾选了员工，需要直接查出这些员工的id
            if (CollectionUtils.isNotEmpty(req.getSelectUserIds())) {
                // Users are picked by number; numbers that resolve to no user contribute nothing.
                List<UserSimpleInfo> userInfoList = scrmUserService.getUserInfoByNums(req.getSelectUserIds());
                if (CollectionUtils.isNotEmpty(userInfoList)) {
                    Set<Long> selectUserIdSet = userInfoList.stream()
                        .map(a -> a.getId())
                        .collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(selectUserIdSet)) {
                        selectUserIds.addAll(selectUserIdSet);
                    }
                }
            }
            allUserIds = Sets.newHashSet(CollectionUtils.intersection(selectUserIds, haveRightUserIds));
        }
        return allUserIds;
    }


    /**
     * Lists the leads bound to the current user, page by page, as response objects carrying a
     * called flag. Binding rows are fetched with the buildParam filter, and the library and
     * extension rows are then loaded by leads id. Phones are checked against call records for the
     * last day. leadsOperateService assembles the responses from the library rows, the grouped
     * binding rows and the extension map.
     */
    @Override
    public List<LeadsManageResp> myStudentList(MyStudentReq req) {
        log.info("myStudentList with req={}", req);
        req.validate();
        Long bizId = LoginUtils.getCurrentUserBizId();
        Long userId = LoginUtils.getCurrentUserId();
        LeadsListReqParam leadsListReqParam = buildParam(LoginUtils.getCurrentUserBizId(), req);
        // With no explicit order, the newest bindings come first.
        if (StringUtils.isBlank(leadsListReqParam.getOrderStr())) {
            leadsListReqParam.setOrderStr(" b.binding_time desc");
        }
        List<LeadsBindingInfo> bindList = leadsBindingInfoMapper.queryBindingLeadsList(leadsListReqParam);

        // The total is counted with the same filter only when a page is requested and is written
        // back into the request's page object with this page's size; this runs before the empty
        // check, so an empty page still reports the total.
        if (req.getPageDto() != null) {
            Integer count = leadsBindingInfoMapper.countBindingLeadsList(leadsListReqParam);
            req.getPageDto().setCount(count);
            req.getPageDto().setCurPageCount(bindList.size());
        }
        if (CollectionUtils.isEmpty(bindList)) {
            return Lists.newArrayList();
        }

        // The LinkedHashMap keeps leads in binding-query order and gathers every binding row of
        // one leads under one key; leadsIds can therefore repeat an id when a leads has several
        // bindings.
        LinkedHashMap<Long, List<LeadsBindingInfo>> leadsBindingInfoMap = Maps.newLinkedHashMap();
        List<Long> leadsIds = Lists.newArrayList();
        for (LeadsBindingInfo leadsBindingInfo : bindList) {
            leadsIds.add(leadsBindingInfo.getLeadsId());
            List<LeadsBindingInfo> bindingInfoList = leadsBindingInfoMap.getOrDefault(leadsBindingInfo.getLeadsId(),
                Lists.newArrayList());
            bindingInfoList.add(leadsBindingInfo);
            leadsBindingInfoMap.put(leadsBindingInfo.getLeadsId(), bindingInfoList);
        }

        //查询主表信息
        List<LeadsLib> leadsLibList = leadsLibMapper.getByIdsOrderByBindingTime(bizId, leadsIds);
        //查询ext表信息
        Map<Long, LeadsExtInfo> leadsExtInfoMap = leadsExtInfoMapper.queryByLeadsIds(leadsIds)
            .stream().collect(Collectors.toMap(a -> a.getLeadsId(), a -> a));

        // 查询客户近一天是否被呼叫过
        Set<String> phones = Sets.newHashSet();
        // Each non-null mobile field out of the five is collected and mapped back to its leads; if
        // two leads share a number, the one later in leadsLibList owns it in this map.
        Map<String, Long> phone2LeadsId = Maps.newHashMap();
        for (LeadsLib leadsLib : leadsLibList) {
            if (Objects.nonNull(leadsLib.getMobile())) {
                phones.add(leadsLib.getMobile());
                phone2LeadsId.put(leadsLib.getMobile(), leadsLib.getId());
            }
            if (Objects.nonNull(leadsLib.getMobile1())) {
                phones.add(leadsLib.getMobile1());
                phone2LeadsId.put(leadsLib.getMobile1(), leadsLib.getId());
            }
            if (Objects.nonNull(leadsLib.getMobile2())) {
                phones.add(leadsLib.getMobile2());
                phone2LeadsId.put(leadsLib.getMobile2(), leadsLib.getId());
            }
            if (Objects.nonNull(leadsLib.getMobile3())) {
                phones.add(leadsLib.getMobile3());
                phone2LeadsId.put(leadsLib.getMobile3(), leadsLib.getId());
            }

            if (Objects.nonNull(leadsLib.getMobile4())) {
                phones.add(leadsLib.getMobile4());
                phone2LeadsId.put(leadsLib.getMobile4(), leadsLib.getId());
            }
        }

        // With no phones the call service is not asked, and every leads is reported as not called.
        List<AppCalledRespDto> appCalledRespDtos = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(phones)) {
            AppCalledReqDto appCalledReqDto = new AppCalledReqDto();
            appCalledReqDto.setPhones(Lists.newArrayList(phones));
            appCalledReqDto.setUserType(0);
            // 获取一天前的时间
            appCalledReqDto.setStartTime(DateUtil.getDateAddDay(new Date(), -1));
            appCalledReqDto.setEndTime(new Date());

            appCalledRespDtos = scrmCallService.called(appCalledReqDto);
        }

        Map<Long, Boolean> leadsCalled = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(appCalledRespDtos)) {
            for (AppCalledRespDto appCalledRespDto : appCalledRespDtos) {
                // merge with logicalOr marks a leads as called if any of its phones was called, so
                // false for mobile and true for mobile1 give true in either response order.
                leadsCalled.merge(phone2LeadsId.get(appCalledRespDto.getPhone()), appCalledRespDto.isCalled(),
                    Boolean::logicalOr);
            }
        }

        List<LeadsManageResp> result = leadsOperateService.buildLeadsInfo(null, leadsLibList,
            bizId, userId, leadsBindingInfoMap, Maps.newHashMap(), Maps.newHashMap(), Maps.newHashMap(),
            LeadsManageResp.class, leadsExtInfoMap);

        for (LeadsManageResp leadsManageResp : result) {
            // Leads absent from the call map, including those without any phone, are reported as
            // false.
            leadsManageResp.setCalled(leadsCalled.getOrDefault(leadsManageResp.getLeadsId(), false));
        }
        return result;
    }

    /**
     * Returns only the total number of bound leads matching the filters myStudentList uses,
     * without loading rows or touching the request's page object.
     */
    @Override
    public Integer myStudentListPageDto(MyStudentReq req) {
        log.info("myStudentListPageDto with req={}", req);
        req.validate();
        LeadsListReqParam leadsListReqParam = buildParam(LoginUtils.getCurrentUserBizId(), req);
        Integer count = leadsBindingInfoMapper.countBindingLeadsList(leadsListReqParam);
        return count;
    }

    /**
     * Translates a MyStudentReq into the mapper filter and sets the binding user to the logged-in
     * user, whatever the request holds. Most fields are copied as they are. The area, product line
     * and channels are resolved through their services, paging gets defaults and the free-text
     * query is split. No order is set, so each caller supplies its own default.
     */
    LeadsListReqParam buildParam(Long bizId, MyStudentReq param) {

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
            .areaId(param.getAreaId() != null ? areaService.getPrefix(param.getAreaId()) : null)
            .sourceType(param.getSourceType())
            .tagIds(param.getTagIds())
            .customerTypes(param.getCustomerTypes())
            .stageIds(param.getStageIds())
            .followCountFrom(param.getFollowCountFrom())
            .followCountTo(param.getFollowCountTo())
            .grades(param.getGrades())
            .subjects(param.getSubjects())
            .callCountFrom(param.getCallCountFrom())
            .callCountTo(param.getCallCountTo())
            .remainDaysFrom(param.getRemainDaysFrom())
            .remainDaysTo(param.getRemainDaysTo())
            .isAssociateWework(param.getIsAssociateWework())
            .isAssociateMini(param.getIsAssociateMini())
            .isAssociateOfficial(param.getIsAssociateOfficial())
            .latestFollowTimeBegin(param.getLatestFollowTimeBegin())
            .latestFollowTimeEnd(param.getLatestFollowTimeEnd())
            .latestCallTimeBegin(param.getLatestCallTimeBegin())
            .latestCallTimeEnd(param.getLatestCallTimeEnd())
            .latestChargeTimeBegin(param.getLatestChargeTimeBegin())
            .latestChargeTimeEnd(param.getLatestChargeTimeEnd())
            .latestLessonTimeBegin(param.getLatestLessonTimeBegin())
            .latestLessonTimeEnd(param.getLatestLessonTimeEnd())
            .callSuccessCountFrom(param.getCallSuccessCountFrom())
            .callSuccessCountTo(param.getCallSuccessCountTo())
            .build();

        // Paging is applied only when a page object is given; zero or negative values fall back,
        // so pageNum 0 with pageSize -5 becomes page 1 of size 20.
        if (Objects.nonNull(param.getPageDto())) {
            PageDto pageDto = param.getPageDto();
            leadsListReqParam.setPageNum(pageDto.getPageNum() <= 0 ? 1 : pageDto.getPageNum());
            leadsListReqParam.setPageSize(pageDto.getPageSize() <= 0 ? 20 : pageDto.getPageSize());
        }

        // A comma-separated query becomes a list of terms as written, with no trimming; "a,,b"
        // gives three entries, one of them empty.
        if (StringUtils.isNotBlank(param.getQuery())) {
            String[] arr = param.getQuery().split(",");
            leadsListReqParam.setQueryList(Arrays.stream(arr).collect(Collectors.toList()));
        }

        // The product line number is turned into its id; a null number leaves this filter unset.
        if (param.getProductLineNum() != null) {
            leadsListReqParam.setProductLineId(productLineService.getProductLineId(param.getProductLineNum()));
        }

        // Channel numbers become ids through the channel service, and only the ids present in the
        // returned map are used.
        if (CollectionUtils.isNotEmpty(param.getChannelNums())) {
            Map<String, Long> numIdMap = scrmChannelService.getIdByNums(bizId, param.getChannelNums());
            leadsListReqParam.setChannelIds(Lists.newArrayList(numIdMap.values()));
        }
        return leadsListReqParam;
    }


    /**
     * Returns one amount from the leads' extension row: type 1 is the total charged, 2 the
     * remaining amount and 3 the total consumed. A missing row or any other type gives 0;
     * otherwise the stored field is returned unchanged.
     */
    @Override
    public Long queryAmount(AmountReq req) {
        Long userId = LoginUtils.getCurrentUserId();

        log.info("queryAmount with req={},userId={}", req, userId);

        req.validate();

        LeadsExtInfo leadsExtInfo = leadsExtInfoMapper.queryByLeadsNum(req.getLeadsNum());

        if (Objects.isNull(leadsExtInfo)) {
            return 0L;
        }

        if (req.getType() == 1) {
            return leadsExtInfo.getTotalChargeAmount();
        } else if (req.getType() == 2) {
            return leadsExtInfo.getRemainAmount();
        } else if (req.getType() == 3) {
            return leadsExtInfo.getTotalConsumAmount();
        }

        return 0L;
    }

    /**
     * Builds a breakdown of a leads' remaining balance. The general balance accounts are summed,
     * and one entry is added per account linked to a teacher and one per account linked to an
     * organization, each named by a lookup. Every amount is multiplied by 100, and the response
     * then computes the total. The leads' ext value is parsed with Long.valueOf as the account
     * owner's user id, so a non-numeric value throws NumberFormatException.
     */
    @Override
    public RemainAmountResp queryRemainAmount(AmountReq req) {
        Long userId = LoginUtils.getCurrentUserId();

        log.info("queryRemainAmount with req={},userId={}", req, userId);
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getLeadsNum()), "leadsNum不能为空");

        LeadsLib leadsLib = leadsLibMapper.queryByNum(req.getLeadsNum());
        RemainAmountResp resp = new RemainAmountResp();
        // An unknown leads number, or one with no ext value, returns an empty response without
        // computing a total.
        if (Objects.isNull(leadsLib) || Objects.isNull(leadsLib.getExtValue())) {
            log.info("leadsLib is null or ext_value is null,leadsNum={}", req.getLeadsNum());
            return resp;
        }

        List<TTradeAccount> generalAccount =
            tTradeAccountMapper.queryByUserId(Long.valueOf(leadsLib.getExtValue()),
                Lists.newArrayList(JyxbAccountType.BALANCE.getType()));

        if (CollectionUtils.isNotEmpty(generalAccount)) {
            // The list is non-empty here, so reduce yields a value; balances 12 and 8 sum to 20
            // and are stored as 2000.
            Long generalAmount = generalAccount.stream().map(a -> a.getBalance())
                .reduce((a, b) -> a + b).get();
            // 将单位转成分
            resp.setGeneralRemainAmount(generalAmount * 100L);
        }

        List<TTradeAccount> exclusiveAccount =
            tTradeAccountMapper.queryByUserId(Long.valueOf(leadsLib.getExtValue()),
                Lists.newArrayList(JyxbAccountType.REL_ACCOUNT.getType(),
                    JyxbAccountType.ORG_REL_ACCOUNT.getType()));

        List<TeacherName2Amount> teacherName2Amount = Lists.newArrayList();
        List<TeacherName2Amount> orgRemainAmount = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(exclusiveAccount)) {
            // Balances are keyed by account id; toMap requires each account id to appear once and
            // throws IllegalStateException otherwise.
            Map<Long, Long> accountId2Balance = exclusiveAccount.stream()
                .collect(Collectors.toMap(a -> a.getAccountId(), a -> a.getBalance()));

            List<TTradeAccountRel> tradeAccountRelList =
                tradeAccountRelMapper.queryByUserId(Long.valueOf(leadsLib.getExtValue()),
                    Lists.newArrayList(JyxbAccountType.REL_ACCOUNT.getType(),
                        JyxbAccountType.ORG_REL_ACCOUNT.getType()));
            if (CollectionUtils.isNotEmpty(tradeAccountRelList)) {
                // Relation rows are split by account type into an account-to-teacher map and an
                // account-to-organization map, both pointing at the peer user id.
                Map<Long, Long> accountId2TeacherId = tradeAccountRelList.stream()
                    .filter(a -> StringUtils.equals(a.getAccountType(), JyxbAccountType.REL_ACCOUNT.getType()))
                    .collect(Collectors.toMap(a -> a.getAccountId(), a -> a.getPeerUserId()));

                Map<Long, Long> accountId2OrgId = tradeAccountRelList.stream()
                    .filter(a -> StringUtils.equals(a.getAccountType(), JyxbAccountType.ORG_REL_ACCOUNT.getType()))
                    .collect(Collectors.toMap(a -> a.getAccountId(), a -> a.getPeerUserId()));

                Set<Long> teacherIds = accountId2TeacherId.values().stream().collect(Collectors.toSet());

                // Teacher names are taken from the nick name; a teacher missing from this lookup
                // gets an empty name below, as does an unknown organization.
                List<UserScholarBasicInfo> teacherList = userScholarBasicInfoMapper.queryByIds(teacherIds);
                Map<Long, String> teacherId2Name = teacherList.stream()
                    .collect(Collectors.toMap(a -> a.getId(), a -> a.getNickName()));

                Set<Long> orgIds = accountId2OrgId.values().stream().collect(Collectors.toSet());
                List<UserUnion> userUnionList = userUnionMapper.queryByTypeAndIds(2, orgIds);
                Map<Long, String> orgId2Name = userUnionList.stream()
                    .collect(Collectors.toMap(a -> a.getId().longValue(), a -> a.getUnionName()));


                // Each exclusive account yields a teacher entry if it has a teacher relation and
                // an organization entry if it has an organization relation; an account with
                // neither relation appears in neither list.
                accountId2Balance.forEach((accountId, balance) -> {
                    Long teacherId = accountId2TeacherId.get(accountId);
                    if (Objects.nonNull(teacherId)) {
                        String teacherName = teacherId2Name.getOrDefault(teacherId, "");
                        TeacherName2Amount dto = new TeacherName2Amount();
                        dto.setName(teacherName);
                        // 将单位转成分
                        dto.setAmount(balance * 100L);
                        teacherName2Amount.add(dto);
                    }

                    Long orgId = accountId2OrgId.get(accountId);
                    if (Objects.nonNull(orgId)) {
                        String orgName = orgId2Name.getOrDefault(orgId, "");
                        TeacherName2Amount dto = new TeacherName2Amount();
                        dto.setName(orgName);
                        // 将单位转成分
                        dto.setAmount(balance * 100L);
                        orgRemainAmount.add(dto);
                    }
                });
            }
        }
        // Both lists are set even when empty, so a leads without exclusive accounts gets empty
        // lists here.
        resp.setTeacherRemainAmount(teacherName2Amount);
        resp.setOrgRemainAmount(orgRemainAmount);
        // 最后将所有金额加一起
        resp.calTotalRemainAmount();
        return resp;
    }

    /**
     * Requests a phone batch id for a set of leads. The set is either every row matching the list
     * filters (isSelectAll equal to 1) or the leads behind explicit binding numbers within the
     * business. Either path throws IllegalArgumentException through Preconditions when nothing
     * matches.
     */
    @Override
    public BatchPhoneDto getPhoneBatchId(MyStudentReq req) {
        log.info("getPhoneBatchId with req={}", req);
        Long bizId = LoginUtils.getCurrentUserBizId();

        List<Long> leadsIds;
        // 1-全选
        if (req.getIsSelectAll() != null && req.getIsSelectAll() == 1) {
            LeadsListReqParam leadsListReqParam = buildParam(LoginUtils.getCurrentUserBizId(), req);

            if (StringUtils.isBlank(leadsListReqParam.getOrderStr())) {
                // Select-all uses the list filters but defaults to newest-created first;
                // buildParam also copies paging when the request carries a page object.
                leadsListReqParam.setOrderStr(" a.create_time desc");
            }
            leadsIds = leadsBindingInfoMapper.queryBindingLeadsIds(leadsListReqParam);

            Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsIds), "未查询到符合条件的客户");
        } else {
            List<String> bindingNums = req.getBindingIds();
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(bindingNums), "bindingIds不能为空");
            log.info("bindingNums={}", bindingNums);

            // Binding numbers are matched only within the current business, so numbers from
            // another business find nothing.
            List<LeadsBindingInfo> bindingList = leadsBindingInfoMapper.selectList(Wrappers.<LeadsBindingInfo>query()
                    .eq("biz_id", bizId)
                .in("num", bindingNums));
            leadsIds = bindingList.stream().map(LeadsBindingInfo::getLeadsId).collect(Collectors.toList());
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsIds), "绑定客户不存在");
        }

        // Only the primary mobile and the name are sent for each leads; the other four mobile
        // fields are not used here.
        List<LeadsLib> leadsLibs = leadsLibMapper.getByIds(bizId, leadsIds);
        List<CustomerDto> list = leadsLibs.stream().map(it -> {
            CustomerDto dto = new CustomerDto();
            dto.setPhone(it.getMobile());
            dto.setName(it.getName());
            return dto;
        }).collect(Collectors.toList());
        return cachePhoneService.batchIdByCustomer(list);
    }
}
