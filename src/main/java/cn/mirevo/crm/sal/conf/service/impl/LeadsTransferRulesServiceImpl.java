/*
 * Manages lead transfer rules for a business: it creates rules for departments or single users,
 * lists them page by page with names filled in, modifies one rule, and resolves the rule that
 * applies to each user. Adding and listing are limited to the nodes returned by
 * userRoleCommonService.getManageNodeIds(), and modifying checks the stored rule's deptId against
 * that set. A rule whose userId is -1 is a department rule. A rule created for a user also stores
 * that user's node as its deptId. queryRulesByDeptIdOrUserId does the lookup for both the
 * duplicate check in add and the resolution in getUserRuleMap, and hideSwitchOffConfig masks
 * disabled periods on the rules that getUserRuleMap returns.
 */
package cn.mirevo.crm.sal.conf.service.impl;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.conf.req.LeadsTransferRulesAddReq;
import cn.mirevo.crm.common.dto.conf.req.LeadsTransferRulesListReq;
import cn.mirevo.crm.common.dto.conf.resp.LeadsTransferRulesResp;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.config.entity.LeadsTransferRules;
import cn.mirevo.crm.dal.config.mapper.LeadsTransferRulesMapper;
import cn.mirevo.crm.dal.dto.LeadsTransferRuleQueryDto;
import cn.mirevo.crm.sal.conf.service.LeadsTransferRulesService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.dto.resp.Node;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.lang.BeanUtil;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

@Service
public class LeadsTransferRulesServiceImpl implements LeadsTransferRulesService {

    private static final Logger log = LoggerFactory.getLogger(LeadsTransferRulesServiceImpl.class);

    @Autowired
    private IdGen idGen;

    @Autowired
    private LeadsTransferRulesMapper leadsTransferRulesMapper;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Autowired
    private ScrmUserService userService;

    @Autowired
    private NodeService nodeService;

    /**
     * Builds one rule per resolved department and one per resolved user, all with the same
     * settings from the request. The checks run in a fixed order: empty targets, the request's own
     * validation, department and user permission, then duplicates. Nothing is inserted unless
     * every target passes, and an exception thrown at any point rolls back the transaction.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(Long bizId, LeadsTransferRulesAddReq leadsTransferRulesAddReq) {
        log.info("save or update leads transfer rule with bizId={}, operatorId={}，req={}", bizId,
                LoginUtils.getCurrentUserId(), leadsTransferRulesAddReq);
        List<String> deptIds = leadsTransferRulesAddReq.getDeptIds();
        List<String> userIds = leadsTransferRulesAddReq.getUserIds();
        if (CollectionUtils.isEmpty(deptIds) && CollectionUtils.isEmpty(userIds)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "配置部门和配置人员不能同时为空");
        }
        leadsTransferRulesAddReq.commonValidate();
        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
        List<Long> realDeptIds = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(deptIds)) {
            // Department numbers are turned into internal ids, and the permission check runs on
            // the ids in the returned map's values rather than on the raw numbers.
            realDeptIds = Lists.newArrayList(nodeService.getIdByNums(bizId, deptIds).values());
            // 判断当前配置部门是否有管理权限
            if (!manageNodeIds.containsAll(realDeptIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在部门无管理权限");
            }
        }
        Map<Long, UserSimpleInfo> userSimpleInfoMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(userIds)) {
            List<UserSimpleInfo> userInfoList = userService.getUserInfoByNums(userIds);
            // Collectors.toMap throws IllegalStateException if the user lookup returns the same id
            // twice.
            userSimpleInfoMap.putAll(userInfoList.stream().collect(Collectors.toMap(UserSimpleInfo::getId, Function.identity())));
            // 判断当前配置人员是否有管理权限
            if (!manageNodeIds.containsAll(userInfoList.stream().map(userSimpleInfo -> userSimpleInfo.getNodeId()).collect(Collectors.toSet()))) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在人员无管理权限");
            }
        }
        // 判断部门或者人员下是否存在配置
        List<LeadsTransferRules> existRules = queryRulesByDeptIdOrUserId(bizId, realDeptIds, userSimpleInfoMap.keySet());
        if (CollectionUtils.isNotEmpty(existRules)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "部门或者人员下已经存在配置");
        }
        List<LeadsTransferRules> rules = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(realDeptIds)) {
            for (Long deptId : realDeptIds) {
                // A userId of -1 marks a department rule. This is what the user_id < 0 filter in
                // queryRulesByDeptIdOrUserId matches.
                rules.add(buildRule(bizId, leadsTransferRulesAddReq, deptId, -1L));
            }
        }
        if (CollectionUtils.isNotEmpty(userSimpleInfoMap.keySet())) {
            for (Long userId : userSimpleInfoMap.keySet()) {
                // A user rule stores the user's own node as its deptId, and that is the value the
                // permission check for modifying the rule is later run against.
                rules.add(buildRule(bizId, leadsTransferRulesAddReq, userSimpleInfoMap.get(userId).getNodeId(), userId));
            }
        }
        if (CollectionUtils.isNotEmpty(rules)) {
            leadsTransferRulesMapper.insertBatch(rules);
        }
    }

    /**
     * Copies the matching request fields, then overwrites the identity and audit fields. Each rule
     * gets its own num from idGen; list returns this num as the response id, and mod looks rules
     * up by it. A null deptId falls back to -1.
     */
    private LeadsTransferRules buildRule(Long bizId, LeadsTransferRulesAddReq leadsTransferRulesAddReq, Long deptId, Long userId) {
        LeadsTransferRules rule = BeanUtil.convert(leadsTransferRulesAddReq, LeadsTransferRules.class);
        rule.setBizId(bizId);
        rule.setNum(idGen.getNum());
        rule.setUserId(userId);
        rule.setDeptId(deptId == null ? -1 : deptId);
        rule.setCorpId(LoginUtils.getCurrentUserCorpId());
        rule.setCreateBy(LoginUtils.getCurrentUserId());
        rule.setUpdateBy(LoginUtils.getCurrentUserId());
        rule.setCreateTime(new Date());
        rule.setUpdateTime(new Date());
        return rule;
    }

    /**
     * Narrows the query to managed nodes and to any dept, user or updater filters given. It then
     * loads one page and resolves the department and user names for every rule on it in two batch
     * calls, not one call per rule.
     */
    @Override
    public List<LeadsTransferRulesResp> list(Long bizId, LeadsTransferRulesListReq leadsTransferRulesListReq) {
        log.info("query leads transfer rule with bizId={}, operatorId={}，req={}", bizId,
                LoginUtils.getCurrentUserId(), leadsTransferRulesListReq);
        List<LeadsTransferRulesResp> result = Lists.newArrayList();
        // 查看的范围必须是管理节点
        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
        if (StringUtils.isNotBlank(leadsTransferRulesListReq.getDeptId())) {
            Long deptId = nodeService.getIdByNum(bizId, leadsTransferRulesListReq.getDeptId());
            if (!manageNodeIds.contains(deptId)) {
                return result;
            }
            // Example: with manage set {10, 11, 12}, a requested dept that resolves to 11 limits
            // the query to {11}. If it resolves to 20, an empty list is returned and the page
            // counts are never written.
            manageNodeIds = Sets.newHashSet(deptId);
        }
        Set<Long> manageUserIds = Sets.newHashSet();
        if (Objects.nonNull(leadsTransferRulesListReq.getUserId())) {
            manageUserIds = Sets.newHashSet(userService.getIdByNum(leadsTransferRulesListReq.getUserId()));
        }
        PageDto pageDto = leadsTransferRulesListReq.getPageDto();
        // The default PageDto is stored back on the request so that the counts written below reach
        // the caller through the same object.
        if (pageDto == null) { // 未传分页参数时使用默认分页
            leadsTransferRulesListReq.setPageDto(new PageDto());
            pageDto = leadsTransferRulesListReq.getPageDto();
        }
        Long updateBy = null;
        if (StringUtils.isNotBlank(leadsTransferRulesListReq.getUpdateBy())) {
            updateBy = userService.getIdByNum(leadsTransferRulesListReq.getUpdateBy());
        }
        LeadsTransferRuleQueryDto queryDto = LeadsTransferRuleQueryDto.builder().bizId(bizId)
                .deptIds(manageNodeIds).userIds(manageUserIds).updateBy(updateBy).build();
        // PageHelper.startPage applies to the next query run on this thread, so queryList must
        // come straight after it. The result is a Page that carries the total count.
        PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize());
        Page<LeadsTransferRules> rules = leadsTransferRulesMapper.queryList(queryDto);
        // curPageCount is the number of rows on this page. count is the total number of matching
        // rows, cast from long to int.
        pageDto.setCurPageCount(rules.size());
        pageDto.setCount((int) rules.getTotal());
        // 批量处理部门和人员信息
        if (CollectionUtils.isNotEmpty(rules)) {
            Set<Long> deptIds = Sets.newHashSet();
            Set<Long> userIds = Sets.newHashSet();
            for (LeadsTransferRules rule : rules) {
                // Ids of zero or below, such as the -1 markers, are skipped so they are never
                // looked up. updateBy is always added, so the user lookup runs even when every
                // rule on the page is a department rule.
                if (rule.getDeptId() > 0) {
                    deptIds.add(rule.getDeptId());
                }
                if (rule.getUserId() > 0) {
                    userIds.add(rule.getUserId());
                }
                userIds.add(rule.getUpdateBy());
            }
            Map<Long, StrIdAndNameDto> deptMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(deptIds)) {
                Map<Long, Node> nodes = nodeService.getNodeByIds(deptIds, bizId);
                deptMap.putAll(nodes.values().stream().collect(Collectors.toMap(Node::getId,
                        node -> new StrIdAndNameDto(node.getNum(), node.getName()))));
            }
            Map<Long, StrIdAndNameDto> userMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(userIds)) {
                List<UserSimpleInfo> userInfoList = userService.getUserInfoByIds(userIds);
                userMap.putAll(userInfoList.stream().collect(Collectors.toMap(UserSimpleInfo::getId,
                        userSimpleInfo -> new StrIdAndNameDto(userSimpleInfo.getNum(), userSimpleInfo.getName()))));
            }
            // Responses keep the page order that the mapper returns.
            rules.forEach(rule -> {
                result.add(convertRule(rule, deptMap, userMap));
            });
        }
        return result;
    }

    /**
     * Copies the properties with matching names, then puts num in place of id and attaches
     * id-and-name pairs. A department rule's userId of -1 has no entry in userMap, so its user is
     * null.
     */
    private LeadsTransferRulesResp convertRule(LeadsTransferRules rule, Map<Long, StrIdAndNameDto> deptMap, Map<Long, StrIdAndNameDto> userMap) {
        LeadsTransferRulesResp resp = new LeadsTransferRulesResp();
        BeanUtils.copyProperties(rule, resp);
        resp.setId(rule.getNum());
        resp.setDept(deptMap.get(rule.getDeptId()));
        resp.setUser(userMap.get(rule.getUserId()));
        resp.setUpdateBy(userMap.get(rule.getUpdateBy()));
        resp.setUpdateTime(rule.getUpdateTime());
        return resp;
    }

    /**
     * Wraps a single num. If no rule is found for it, it throws instead of returning null.
     */
    private LeadsTransferRules getRuleWithCheckPermission(Long bizId, String num) {
        List<LeadsTransferRules> rules = getRulesWithCheckPermission(bizId, Lists.newArrayList(num));
        if (CollectionUtils.isNotEmpty(rules)) {
            return rules.get(0);
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "流转参数配置不存在");
        }
    }

    /**
     * Every returned rule's deptId must be in the caller's manage set, and for user rules that
     * deptId is the user's node. An empty result skips the check and returns an empty list.
     */
    private List<LeadsTransferRules> getRulesWithCheckPermission(Long bizId, List<String> nums) {
        List<LeadsTransferRules> rules = leadsTransferRulesMapper.getByNums(bizId, nums);
        Set<Long> deptIds = Sets.newHashSet();
        for (LeadsTransferRules rule : rules) {
            deptIds.add(rule.getDeptId());
        }
        // 判断是否有权限
        if (CollectionUtils.isNotEmpty(deptIds) && !userRoleCommonService.getManageNodeIds().containsAll(deptIds)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在部门无管理权限");
        }
        return rules;
    }

    /**
     * Loads the rule whose num equals the request id, with the permission check, and copies every
     * request property except "id" onto it. The stored primary key and num therefore stay as they
     * were. It then updates by id.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void mod(Long bizId, LeadsTransferRulesAddReq leadsTransferRulesAddReq) {
        log.info("mod leads transfer rule with bizId={}, operatorId={}, req={}", bizId,
                LoginUtils.getCurrentUserId(), leadsTransferRulesAddReq);
        leadsTransferRulesAddReq.commonValidate();
        LeadsTransferRules rule = getRuleWithCheckPermission(bizId, leadsTransferRulesAddReq.getId());
        BeanUtils.copyProperties(leadsTransferRulesAddReq, rule, "id");
        rule.setUpdateBy(LoginUtils.getCurrentUserId());
        rule.setUpdateTime(new Date());
        leadsTransferRulesMapper.updateById(rule);
    }

    /**
     * Builds a map from user id to the rule that applies to that user. A user's own rule comes
     * first. Otherwise the first department rule found along the user's department chain is used.
     * Users with neither are left out of the map.
     */
    @Override
    public Map<Long, LeadsTransferRules> getUserRuleMap(Long bizId, Collection<Long> userIds) {
        log.info("get user leads transfer rule list with bizId={}, userIds={}", bizId, userIds);
        if (CollectionUtils.isEmpty(userIds)) {
            return Maps.newHashMap();
        }
        Map<Long, LeadsTransferRules> result = Maps.newHashMap();
        // Passing null for deptIds limits this query to rules whose user_id is in the set. If a
        // user has more than one such rule, the later one in the list overwrites the earlier.
        List<LeadsTransferRules> rules = queryRulesByDeptIdOrUserId(bizId, null, userIds);
        rules.forEach(rule -> {
            hideSwitchOffConfig(rule);
            result.put(rule.getUserId(), rule);
        });
        Set<Long> haveRuleUserIds = rules.stream().map(LeadsTransferRules::getUserId).collect(Collectors.toSet());
        // 从用户找到部门继承
        Set<Long> notHaveRuleUserIds = userIds.stream().filter(id -> !haveRuleUserIds.contains(id)).collect(Collectors.toSet());
        // 获取父部门链
        Map<Long, List<Long>> userId2DeptIdsMap = Maps.newHashMap();
        Set<Long> deptIds = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(notHaveRuleUserIds)) {
            List<UserSimpleInfo> userInfoList = userService.getUserInfoByIds(notHaveRuleUserIds);
            for (UserSimpleInfo userInfo : userInfoList) {
                Node node = nodeService.getNode(userInfo.getNodeId(), bizId);
                List<Long> parentNodeIds = node.getIds();
                deptIds.addAll(parentNodeIds);
                // Collections.reverse reorders the list returned by node.getIds() in place. The
                // ids were already added to deptIds before the reversal, so the set is not
                // affected.
                Collections.reverse(parentNodeIds);
                userId2DeptIdsMap.put(userInfo.getId(), parentNodeIds);
            }
        }
        if (CollectionUtils.isNotEmpty(deptIds)) {
            Map<Long, LeadsTransferRules> deptId2RulesMap = Maps.newHashMap();
            // If a department has more than one rule, the last one wins. The same rule instance is
            // put into the result for every user who inherits it.
            List<LeadsTransferRules> deptRules = queryRulesByDeptIdOrUserId(bizId, deptIds, null);
            for (LeadsTransferRules rule : deptRules) {
                hideSwitchOffConfig(rule);
                deptId2RulesMap.put(rule.getDeptId(), rule);
            }
            for (Long userId : notHaveRuleUserIds) {
                // A user whose info was not returned gets an empty chain and stays out of the
                // result. Example: a reversed chain of [30, 5, 1] with rules on 5 and 1 gives the
                // user 5's rule.
                List<Long> parentDeptIds = userId2DeptIdsMap.getOrDefault(userId, Lists.newArrayList());
                // 从近到远匹配部门
                for (Long deptNodeId : parentDeptIds) {
                    if (deptId2RulesMap.containsKey(deptNodeId)) {
                        // 找到就退出
                        result.put(userId, deptId2RulesMap.get(deptNodeId));
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Covers nine period settings: three libraries, each with stage, follow and contract periods.
     * Any switch other than 1 sets its period to -1 on the entity itself, so callers read -1 as
     * disabled.
     */
    private void hideSwitchOffConfig(LeadsTransferRules rule) {
        if (rule == null) {
            return;
        }
        if (rule.getTempLibStagePeriodSwitch() != 1) {
            rule.setTempLibStagePeriod(-1);
        }
        if (rule.getTempLibFollowPeriodSwitch() != 1) {
            rule.setTempLibFollowPeriod(-1);
        }
        if (rule.getTempLibContractPeriodSwitch() != 1) {
            rule.setTempLibContractPeriod(-1);
        }
        if (rule.getPrivateLibStagePeriodSwitch() != 1) {
            rule.setPrivateLibStagePeriod(-1);
        }
        if (rule.getPrivateLibFollowPeriodSwitch() != 1) {
            rule.setPrivateLibFollowPeriod(-1);
        }
        if (rule.getPrivateLibContractPeriodSwitch() != 1) {
            rule.setPrivateLibContractPeriod(-1);
        }
        if (rule.getContractLibStagePeriodSwitch() != 1) {
            rule.setContractLibStagePeriod(-1);
        }
        if (rule.getContractLibFollowPeriodSwitch() != 1) {
            rule.setContractLibFollowPeriod(-1);
        }
        if (rule.getContractLibContractPeriodSwitch() != 1) {
            rule.setContractLibContractPeriod(-1);
        }
    }

    /**
     * The department branch also requires user_id < 0 so that only department rules match, since
     * user rules carry a dept_id too. The user branch has no department filter. A null or empty
     * collection skips its query, and department results come before user results.
     */
    private List<LeadsTransferRules> queryRulesByDeptIdOrUserId(Long bizId, Collection<Long> deptIds, Collection<Long> userIds) {
        List<LeadsTransferRules> rules = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(deptIds)) {
            rules.addAll(leadsTransferRulesMapper.selectList(new QueryWrapper<LeadsTransferRules>()
                    .eq("biz_id", bizId)
                    .in("dept_id", deptIds)
                    .lt("user_id", 0L)));
        }

        if (CollectionUtils.isNotEmpty(userIds)) {
            rules.addAll(leadsTransferRulesMapper.selectList(new QueryWrapper<LeadsTransferRules>()
                    .eq("biz_id", bizId)
                    .in("user_id", userIds)));
        }
        return rules;
    }

}
