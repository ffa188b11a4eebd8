/*
 * Manages sales-area rules, each binding a comma-wrapped list of area ids to one product line and
 * either to a department (user id -1) or to a single user (department set to that user's node).
 * Add, mod and delete first check that the departments they touch lie in the caller's managed node
 * set from UserRoleCommonService, and add and mod refuse a second rule for the same product line
 * on the same department or user. Reads resolve what areas a user manages: a user's own rules win,
 * and users without one inherit the department-level rules of their node. manageAreaList turns
 * those ids into a province/city tree built from AreaService, where an id ending in "0000" stands
 * for a whole province. Most lookups go through queryPLineRulesByDeptIdOrUserId, which tells
 * department-level rules apart by a negative user id.
 */
package cn.mirevo.crm.sal.conf.service.impl;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.conf.ProductLineDto;
import cn.mirevo.crm.common.dto.conf.SalesAreaSwitch;
import cn.mirevo.crm.common.dto.conf.req.SalesAreaRulesAddReq;
import cn.mirevo.crm.common.dto.conf.req.SalesAreaRulesListReq;
import cn.mirevo.crm.common.dto.conf.resp.CrmAreaDto;
import cn.mirevo.crm.common.dto.conf.resp.SalesAreaRulesResp;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.config.entity.SalesAreaRules;
import cn.mirevo.crm.dal.config.mapper.SalesAreaRulesMapper;
import cn.mirevo.crm.dal.dto.SalesAreaRuleQueryDto;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.conf.service.SalesAreaRulesService;
import cn.mirevo.crm.sal.conf.service.SysConfigService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.dto.resp.Node;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.UserRoleRespDto;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.AreaDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SalesAreaRulesServiceImpl implements SalesAreaRulesService {

    private static final Logger log = LoggerFactory.getLogger(SalesAreaRulesServiceImpl.class);

    @Autowired
    private SalesAreaRulesMapper salesAreaRulesMapper;
    @Autowired
    private NodeService nodeService;
    @Autowired
    private ScrmUserService userService;
    @Autowired
    private IdGen idGen;
    @Autowired
    private ProductLineService productLineService;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private AreaService areaService;
    @Autowired
    private SysConfigService sysConfigService;


    @Override
    public List<SalesAreaRulesResp> list(Long bizId, SalesAreaRulesListReq salesAreaRulesListReq) {
        log.info("query sales area rules list with bizId={}, operatorId={}, req={}",
                bizId, LoginUtils.getCurrentUserId(), salesAreaRulesListReq);

        List<SalesAreaRulesResp> result = Lists.newArrayList();

        // Starts from every node the caller may manage; a department filter narrows this to that
        // one department, and a department outside the set returns an empty list without querying.
        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
        if (StringUtils.isNotBlank(salesAreaRulesListReq.getDeptId())) {
            Long deptId = nodeService.getIdByNum(bizId, salesAreaRulesListReq.getDeptId());
            if (!manageNodeIds.contains(deptId)) {
                return result;
            }
            manageNodeIds = Sets.newHashSet(deptId);
        }
        // Holds at most one id, resolved from the requested user number.
        Set<Long> manageUserIds = Sets.newHashSet();
        if (StringUtils.isNotBlank(salesAreaRulesListReq.getUserId())) {
            manageUserIds.add(userService.getIdByNum(salesAreaRulesListReq.getUserId()));
        }

        // A missing PageDto is created on the request itself, so the counts set below land on the
        // request object.
        PageDto pageDto = salesAreaRulesListReq.getPageDto();
        if (pageDto == null) {
            salesAreaRulesListReq.setPageDto(new PageDto());
            pageDto = salesAreaRulesListReq.getPageDto();
        }
        SalesAreaRuleQueryDto.SalesAreaRuleQueryDtoBuilder builder = SalesAreaRuleQueryDto.builder()
                .deptIds(manageNodeIds).userIds(manageUserIds).bizId(bizId);
        if (StringUtils.isNotBlank(salesAreaRulesListReq.getProductLineNum())) {
            builder.productLineId(productLineService.getProductLineId(salesAreaRulesListReq.getProductLineNum()));
        }
        // The area filter is the prefix AreaService derives from the given id, not the id itself.
        if (StringUtils.isNotBlank(salesAreaRulesListReq.getAreaId())) {
            builder.areaId(areaService.getPrefix(salesAreaRulesListReq.getAreaId()));
        }
        // PageHelper pages only the next query run on this thread, so nothing may sit between
        // startPage and queryList.
        PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize());
        Page<SalesAreaRules> ruleList = salesAreaRulesMapper.queryList(builder.build());
        // Count is the total across all pages, curPageCount the size of this page.
        pageDto.setCount((int)ruleList.getTotal());
        pageDto.setCurPageCount(ruleList.size());
        // Ids from every rule on the page are gathered first so departments, users and area names
        // are each fetched in one batch call instead of once per rule.
        if (CollectionUtils.isNotEmpty(ruleList)) {
            Set<Long> deptIds = Sets.newHashSet();
            Set<Long> userIds = Sets.newHashSet();
            Set<Long> productLineIds = Sets.newHashSet();
            Set<String> areaIds = Sets.newHashSet();
            for (SalesAreaRules rule : ruleList) {
                // The > 0 checks drop the -1 placeholder that buildRule writes for a missing
                // department or user.
                if (rule.getDeptId() > 0) {
                    deptIds.add(rule.getDeptId());
                }
                if (rule.getUserId() > 0) {
                    userIds.add(rule.getUserId());
                }
                // The editor is always added, so updateBy names resolve from the same userMap as
                // the rule's user.
                userIds.add(rule.getUpdateBy());
                productLineIds.add(rule.getProductLineId());
                areaIds.addAll(Splitter.on(",").omitEmptyStrings().splitToList(rule.getAreaIds()));
            }

            Map<Long, StrIdAndNameDto> nodeMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(deptIds)) {
                Map<Long, Node> nodes = nodeService.getNodeByIds(deptIds, bizId);
                for (Long deptId : nodes.keySet()) {
                    Node node = nodes.get(deptId);
                    nodeMap.put(deptId, new StrIdAndNameDto(node.getNum(), node.getName()));
                }
            }
            Map<Long, StrIdAndNameDto> userMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(userIds)) {
                userMap.putAll(userService.getUserInfoByIds(userIds).stream().collect(Collectors.toMap(
                        UserSimpleInfo::getId, info -> new StrIdAndNameDto(info.getNum(), info.getName()))));
            }
            Map<Long, ProductLineDto> productLineMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(productLineIds)) {
                // The whole product line map is loaded, not only productLineIds; the set only
                // decides whether it is needed.
                productLineMap.putAll(productLineService.getProductMap());
            }
            Map<String, String> areaMap = areaService.getFullNames(areaIds);

            ruleList.forEach(rule -> result.add(convertRule(rule, nodeMap, userMap, productLineMap, areaMap)));
        }
        return result;
    }

    /**
     * Builds one response row from the prefetched maps; a department, user or area missing from
     * its map leaves null in the row, which is how -1 placeholders end up with no dept or user.
     * Area entries keep the order stored in the rule.
     */
    private SalesAreaRulesResp convertRule(SalesAreaRules rule, Map<Long, StrIdAndNameDto> nodeMap,
            Map<Long, StrIdAndNameDto> userMap, Map<Long, ProductLineDto> productLineMap,
            Map<String, String> areaMap) {
        SalesAreaRulesResp resp = new SalesAreaRulesResp();
        resp.setId(rule.getNum());
        List<StrIdAndNameDto> areaInfoList = Lists.newArrayList();
        Splitter.on(",").omitEmptyStrings().split(rule.getAreaIds())
                .forEach(areaId -> areaInfoList.add(new StrIdAndNameDto(areaId, areaMap.get(areaId))));
        resp.setAreaInfoList(areaInfoList);
        resp.setProductLine(productLineMap.get(rule.getProductLineId()));
        nodeMap.get(rule.getDeptId());
        resp.setDept(nodeMap.get(rule.getDeptId()));
        resp.setUser(userMap.get(rule.getUserId()));
        resp.setUpdateBy(userMap.get(rule.getUpdateBy()));
        resp.setUpdateTime(rule.getUpdateTime());
        return resp;
    }

    /**
     * Creates one rule per requested department and one per requested user, all with the same
     * product line and area ids, in one transaction so the batch insert is all or nothing. At
     * least one of the two lists, a non-blank product line number and a non-empty area list are
     * required; Preconditions failures throw IllegalArgumentException, the other checks
     * BusinessException.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(Long bizId, SalesAreaRulesAddReq salesAreaRulesAddReq) {
        log.info("add sales area rule with bizId={}, operatorId={}, req={}",
                bizId, LoginUtils.getCurrentUserId(), salesAreaRulesAddReq);
        List<String> deptIds = salesAreaRulesAddReq.getDeptIds();
        List<String> userIds = salesAreaRulesAddReq.getUserIds();
        if (CollectionUtils.isEmpty(deptIds) && CollectionUtils.isEmpty(userIds)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "配置部门和配置人员不能同时为空");
        }
        Preconditions.checkArgument(StringUtils.isNotBlank(salesAreaRulesAddReq.getProductLineNum()),
                "产品线ID为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(salesAreaRulesAddReq.getAreaIds()),
                "管理区域为空");

        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
        List<Long> realDeptIds = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(deptIds)) {
            // If no department number resolves, or any resolved id is outside the caller's managed
            // nodes, the whole request fails.
            realDeptIds = Lists.newArrayList(nodeService.getIdByNums(bizId, deptIds).values());
            if (CollectionUtils.isEmpty(realDeptIds) || !manageNodeIds.containsAll(realDeptIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在部门无管理权限");
            }
        }
        Map<Long, UserSimpleInfo> userSimpleInfoMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(userIds)) {
            // Users are keyed by id; permission is judged by each user's node, so a user counts as
            // manageable when their department is.
            List<UserSimpleInfo> userInfoList = userService.getUserInfoByNums(userIds);
            userSimpleInfoMap.putAll(userInfoList.stream().collect(Collectors.toMap(UserSimpleInfo::getId, Function.identity())));
            if (!manageNodeIds.containsAll(userInfoList.stream()
                    .map(UserSimpleInfo::getNodeId).collect(Collectors.toSet()))) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在人员无管理权限");
            }
        }
        // Refused if any of these departments already has a department-level rule, or any of these
        // users has a rule, on the same product line.
        List<SalesAreaRules> existRules = queryPLineRulesByDeptIdOrUserId(bizId,
                productLineService.getProductLineId(salesAreaRulesAddReq.getProductLineNum()),
                realDeptIds, userSimpleInfoMap.keySet());
        if (CollectionUtils.isNotEmpty(existRules)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "部门或人员下已经存在销售区域配置");
        }
        List<SalesAreaRules> rules = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(realDeptIds)) {
            // Department rules get user id -1, the marker that queries test with user_id < 0 to
            // tell them from user rules.
            for (Long deptId : realDeptIds) {
                SalesAreaRules rule = buildRule(bizId, salesAreaRulesAddReq.getAreaIds(),
                        salesAreaRulesAddReq.getProductLineNum(), deptId, -1L);
                rules.add(rule);
            }
        }
        if (CollectionUtils.isNotEmpty(userSimpleInfoMap.keySet())) {
            // User rules record the user's current node as their department, which later
            // permission checks on the rule compare.
            for (Long userId : userSimpleInfoMap.keySet()) {
                SalesAreaRules rule = buildRule(bizId, salesAreaRulesAddReq.getAreaIds(),
                        salesAreaRulesAddReq.getProductLineNum(), userSimpleInfoMap.get(userId).getNodeId(), userId);
                rules.add(rule);
            }
        }
        if (CollectionUtils.isNotEmpty(rules)) {
            salesAreaRulesMapper.insertBatch(rules);
        }
    }

    /**
     * Area ids are stored wrapped in commas, e.g. ["320500", "440100"] becomes ",320500,440100,";
     * readers split on commas and drop the empty pieces. Each rule takes a fresh num from IdGen, a
     * null node becomes -1, and the product line number is resolved again for every rule.
     */
    private SalesAreaRules buildRule(Long bizId, List<String> cityIds, String productLineNum,
            Long nodeId, Long userId) {
        SalesAreaRules rule = new SalesAreaRules();
        rule.setBizId(bizId);
        rule.setAreaIds("," + String.join(",", cityIds) + ",");
        rule.setNum(idGen.getNum());
        rule.setProductLineId(productLineService.getProductLineId(productLineNum));
        rule.setDeptId(nodeId == null ? -1 : nodeId);
        rule.setUserId(userId);
        // Corp, creator and editor are taken from the current login.
        rule.setCorpId(LoginUtils.getCurrentUserCorpId());
        rule.setCreateBy(LoginUtils.getCurrentUserId());
        rule.setUpdateBy(LoginUtils.getCurrentUserId());
        rule.setCreateTime(new Date());
        rule.setUpdateTime(new Date());
        return rule;
    }

    /**
     * Deletes the rules with the given numbers in this business; if any one of them lies in a
     * department the caller does not manage, nothing is deleted. Numbers matching no rule are
     * ignored, and no match at all does nothing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(Long bizId, List<String> nums) {
        log.info("delete sales area rules with bizId={}, operatorId={}, num={}",
                bizId, LoginUtils.getCurrentUserId(), nums);
        List<SalesAreaRules> rules = getRulesWithDataPermissionCheck(bizId, nums);
        if (CollectionUtils.isNotEmpty(rules)) {
            List<Long> ids = rules.stream().map(SalesAreaRules::getId).collect(Collectors.toList());
            salesAreaRulesMapper.deleteByIds(ids);
        }
    }

    /**
     * Single-number form used by mod: returns the first match, or throws BusinessException when
     * the number matches no rule in this business.
     */
    private SalesAreaRules getRuleWithDataPermissionCheck(Long bizId, String num) {
        List<SalesAreaRules> rules = getRulesWithDataPermissionCheck(bizId, Lists.newArrayList(num));
        if (CollectionUtils.isNotEmpty(rules)) {
            return rules.get(0);
        }
        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "区域配置不存在");
    }

    /**
     * Every rule's department must be in the caller's managed nodes; user rules are covered
     * through the node they carry. An empty result skips the check and is returned as is.
     */
    private List<SalesAreaRules> getRulesWithDataPermissionCheck(Long bizId, List<String> nums) {
        List<SalesAreaRules> rules = salesAreaRulesMapper.getByNums(bizId, nums);
        Set<Long> deptIds = Sets.newHashSet();
        for (SalesAreaRules rule: rules) {
            deptIds.add(rule.getDeptId());
        }
        if (CollectionUtils.isNotEmpty(deptIds)
                && !userRoleCommonService.getManageNodeIds().containsAll(deptIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "无部门/人员管理权限");
        }
        return rules;
    }

    /**
     * Returns the area tree the current user may pick for one product line. With the switch off,
     * or for the role whose name equals the literal below, the full tree is returned; otherwise
     * the user's own rules are used, falling back to the department-level rules of the user's
     * node, and with neither an empty list is returned.
     */
    @Override
    public List<CrmAreaDto> manageAreaList(Long bizId, SalesAreaRulesListReq salesAreaRulesListReq) {
        Preconditions.checkArgument(StringUtils.isNotBlank(salesAreaRulesListReq.getProductLineNum()),
                "销售线ID为空");
        List<CrmAreaDto> allAreas = getAllAreas();
        SalesAreaSwitch salesAreaSwitch = sysConfigService.getSalesAreaSwitch(bizId);
        if (!salesAreaSwitch.isOpen()) {
            return allAreas;
        }
        UserRoleRespDto curRole = LoginUtils.getCurrentUser().getCurRole();
        if (curRole != null && curRole.getRoleName().equals("系统管理员")) {
            return allAreas;
        }
        // Keyed by area id; these objects are built fresh by getAllAreas on each call, so trimming
        // their children below touches no other call.
        Map<String, CrmAreaDto> allAreaMap = allAreas.stream().collect(
                Collectors.toMap(CrmAreaDto::getValue, Function.identity()));
        List<SalesAreaRules> rules = queryPLineRulesByDeptIdOrUserId(bizId,
                productLineService.getProductLineId(salesAreaRulesListReq.getProductLineNum()),
                null, Lists.newArrayList(LoginUtils.getCurrentUserId()));
        if (CollectionUtils.isEmpty(rules)) {
            rules = queryPLineRulesByDeptIdOrUserId(bizId,
                    productLineService.getProductLineId(salesAreaRulesListReq.getProductLineNum()),
                    Lists.newArrayList(LoginUtils.getCurrentUser().getUserNodeId()), null);
        }
        if (CollectionUtils.isEmpty(rules)) {
            return Collections.emptyList();
        }

        Set<String> areaIds = Sets.newHashSet();
        for (SalesAreaRules rule : rules) {
            areaIds.addAll(Splitter.on(",").omitEmptyStrings().splitToList(rule.getAreaIds()));
        }

        // An id equal to its own province id is a whole province. Cities whose province is already
        // whole are dropped and the rest are grouped by province. Example: {"320000", "320500",
        // "440100"} gives provinceIds ["320000"] and {"440000": ["440100"]}.
        List<String> provinceIds = areaIds.stream().filter(areaId -> getProvinceId(areaId).equals(areaId))
                .collect(Collectors.toList());
        Map<String, List<String>> pId2CIdMap = areaIds.stream()
                .filter(areaId -> !getProvinceId(areaId).equals(areaId))
                .filter(areaId -> !provinceIds.contains(getProvinceId(areaId)))
                .collect(Collectors.groupingBy(this::getProvinceId));

        List<CrmAreaDto> result = Lists.newArrayList();
        // Whole provinces are added with all their children.
        for (String provinceId : provinceIds) {
            result.add(allAreaMap.get(provinceId));
        }
        // A partly covered province keeps only its listed children; in the example, 440000 is
        // returned with 440100 as its only child.
        for (Map.Entry<String, List<String>> provinceIdEntry : pId2CIdMap.entrySet()) {
            List<String> cityIds = provinceIdEntry.getValue();
            CrmAreaDto crmAreaDto = allAreaMap.get(provinceIdEntry.getKey());
            List<CrmAreaDto> cities = crmAreaDto.getChildren().stream()
                    .filter(city -> cityIds.contains(city.getValue())).collect(Collectors.toList());
            crmAreaDto.setChildren(cities);
            result.add(crmAreaDto);
        }
        // Sorted by id string, which for ids of equal length matches numeric order.
        result.sort(Comparator.comparing(CrmAreaDto::getValue));
        return result;
    }

    /**
     * Builds a two-level tree of level-1 provinces and their children from the full area map,
     * sorted by id at both levels. For the ids listed below, level-3 areas become the children and
     * level 2 is skipped; for every other province level-2 areas are the children and level 3 is
     * ignored.
     */
    private List<CrmAreaDto> getAllAreas() {
        // 直辖市以区县(三级区域)作为下级区域
        List<String> specialProvinceId = Lists.newArrayList("110000", "120000", "310000", "500000");
        Map<String, AreaDto> allAreas = areaService.getAll();
        List<CrmAreaDto> provinces = Lists.newArrayList();
        Map<String, List<CrmAreaDto>> pid2CitiesMap = Maps.newHashMap();
        for (AreaDto areaDto : allAreas.values()) {
            String provinceId = getProvinceId(areaDto.getId());
            if (areaDto.getLevel() == 1) {
                provinces.add(new CrmAreaDto(areaDto.getId(), areaDto.getName(), Lists.newArrayList()));
            }
            if (areaDto.getLevel() == 2 && !specialProvinceId.contains(provinceId)) {
                // The parent comes from getProvinceId, so a child attaches correctly even when its
                // province is met later in the loop.
                List<CrmAreaDto> list = pid2CitiesMap.getOrDefault(provinceId, Lists.newArrayList());
                list.add(new CrmAreaDto(areaDto.getId(), areaDto.getName(), Lists.newArrayList()));
                pid2CitiesMap.put(provinceId, list);
            }
            if (areaDto.getLevel() == 3 && specialProvinceId.contains(provinceId)) {
                List<CrmAreaDto> list = pid2CitiesMap.getOrDefault(provinceId, Lists.newArrayList());
                list.add(new CrmAreaDto(areaDto.getId(), areaDto.getName(), Lists.newArrayList()));
                pid2CitiesMap.put(provinceId, list);
            }
        }
        final Comparator<CrmAreaDto> comparator = Comparator.comparing(CrmAreaDto::getValue);
        provinces.sort(comparator);
        // Provinces with no collected children keep the empty list they were created with.
        provinces.forEach(p -> {
            List<CrmAreaDto> cities = pid2CitiesMap.get(p.getValue());
            if (CollectionUtils.isNotEmpty(cities)) {
                cities.sort(comparator);
                p.setChildren(cities);
            }
        });
        return provinces;
    }

    /**
     * Keeps the first two characters and pads with "0000", e.g. "320500" gives "320000" and a
     * province id maps to itself. An id shorter than two characters throws
     * StringIndexOutOfBoundsException.
     */
    private String getProvinceId(String areaId) {
        return areaId.substring(0, 2) + "0000";
    }

    /**
     * Replaces the area list of an existing rule and may move it to another product line, keeping
     * its department or user. The rule must exist and lie in a managed department. A move is
     * refused with IllegalArgumentException when the same user, or for a department rule the same
     * department, already has a rule on the target line; an unresolved or unchanged product line
     * leaves it as is.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void mod(Long bizId, SalesAreaRulesAddReq salesAreaRulesAddReq) {
        log.info("mod sales area rule with bizId={}, operatorId={}, req={}",
                bizId, LoginUtils.getCurrentUserId(), salesAreaRulesAddReq);
        SalesAreaRules rule = getRuleWithDataPermissionCheck(bizId, salesAreaRulesAddReq.getId());
        rule.setAreaIds("," + String.join(",", salesAreaRulesAddReq.getAreaIds()) + ",");
        if (StringUtils.isNotBlank(salesAreaRulesAddReq.getProductLineNum())) {
            Long productLineId = productLineService.getProductLineId(salesAreaRulesAddReq.getProductLineNum());
            if (productLineId != null && !productLineId.equals(rule.getProductLineId())) {
                List<SalesAreaRules> salesAreaRules;
                // A positive user id marks a user rule, checked by user; otherwise it is a
                // department-level rule, checked against department-level rules only.
                if (rule.getUserId() > 0) {
                    salesAreaRules = queryPLineRulesByDeptIdOrUserId(bizId, productLineId,
                            null, Lists.newArrayList(rule.getUserId()));
                } else {
                    salesAreaRules = queryPLineRulesByDeptIdOrUserId(bizId, productLineId,
                            Lists.newArrayList(rule.getDeptId()), null);
                }
                Preconditions.checkArgument(CollectionUtils.isEmpty(salesAreaRules),
                        "部门或人员在该销售线下存在销售区域配置");
                rule.setProductLineId(productLineId);
            }
        }
        rule.setUpdateBy(LoginUtils.getCurrentUserId());
        rule.setUpdateTime(new Date());
        salesAreaRulesMapper.updateById(rule);
    }

    /**
     * For one product line, maps each given user id to the area ids they manage. A user's own
     * rules are merged into one set; only users with none inherit the areas of their node's
     * department-level rule. A null product line or no users gives an empty map.
     */
    @Override
    public Map<Long, Set<String>> getUserPLineManageAreaList(Long bizId, Long productLineId, Collection<Long> userIds) {
        log.info("get user manage area with bizId={}, userIds={}", bizId, userIds);
        if (productLineId == null || CollectionUtils.isEmpty(userIds)) {
            return Maps.newHashMap();
        }
        List<SalesAreaRules> rules = queryPLineRulesByDeptIdOrUserId(bizId, productLineId, null, userIds);
        Map<Long, Set<String>> userId2AreaIdsMap = Maps.newHashMap();
        for (SalesAreaRules rule : rules) {
            List<String> areaIds = Splitter.on(",").omitEmptyStrings().splitToList(rule.getAreaIds());
            // Several rules for the same user are unioned into one set.
            Set<String> set = userId2AreaIdsMap.getOrDefault(rule.getUserId(), Sets.newHashSet());
            set.addAll(areaIds);
            userId2AreaIdsMap.put(rule.getUserId(), set);
        }

        Set<Long> haveRuleUserIds = rules.stream().map(SalesAreaRules::getUserId).collect(Collectors.toSet());
        Set<Long> notHaveRuleUserIds = userIds.stream()
                .filter(id -> !haveRuleUserIds.contains(id)).collect(Collectors.toSet());
        Map<Long, Long> userId2DeptIdMap = Maps.newHashMap();
        Set<Long> deptIds = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(notHaveRuleUserIds)) {
            List<UserSimpleInfo> userInfoList = userService.getUserInfoByIds(notHaveRuleUserIds);
            for (UserSimpleInfo userInfo : userInfoList) {
                deptIds.add(userInfo.getNodeId());
                userId2DeptIdMap.put(userInfo.getId(), userInfo.getNodeId());
            }
        }
        if (CollectionUtils.isNotEmpty(deptIds)) {
            Map<Long, Set<String>> deptId2AreaIdsMap = Maps.newHashMap();
            // If a department has more than one rule on this product line, the last one read
            // replaces the earlier ones.
            List<SalesAreaRules> deptRules = queryPLineRulesByDeptIdOrUserId(bizId, productLineId, deptIds, null);
            for (SalesAreaRules rule : deptRules) {
                List<String> areaIds = Splitter.on(",").omitEmptyStrings().splitToList(rule.getAreaIds());
                deptId2AreaIdsMap.put(rule.getDeptId(), Sets.newHashSet(areaIds));
            }
            // Users whose department has no rule, or who were not returned by getUserInfoByIds,
            // get an empty set. Example: users 1 and 2, only 1 has a rule ",320000,", 2 sits in
            // department 9 whose rule holds ",440100,", giving {1: {320000}, 2: {440100}}.
            for (Long userId : notHaveRuleUserIds) {
                Long deptId = userId2DeptIdMap.get(userId);
                userId2AreaIdsMap.put(userId, deptId2AreaIdsMap.getOrDefault(deptId, Sets.newHashSet()));
            }
        }
        return userId2AreaIdsMap;
    }

    /**
     * Maps each product line to the area ids one user manages: their own rules, plus
     * department-level rules of their node on product lines where they have no own rule. A null
     * user id gives an empty map, and so does a user not found by getById, even when own rules
     * were found.
     */
    @Override
    public Map<Long, Set<String>> getUserManageAreaMap(Long bizId, Long userId) {
        Map<Long, Set<String>> result = Maps.newHashMap();
        if (userId != null) {
            List<SalesAreaRules> salesAreaRules = salesAreaRulesMapper.selectList(new QueryWrapper<SalesAreaRules>()
                    .eq("biz_id", bizId).eq("user_id", userId));

            List<Long> pIds = salesAreaRules.stream().map(SalesAreaRules::getProductLineId)
                    .collect(Collectors.toList());
            // -1 is added so the NOT IN list below is never empty, even when the user has no own
            // rule.
            pIds.add(-1L);

            UserSimpleInfo userInfo = userService.getById(userId);
            if (userInfo == null) {
                // 员工不存在
                return result;
            }
            Long nodeId = userInfo.getNodeId();
            // user_id < 0 limits this query to department-level rules.
            salesAreaRules.addAll(salesAreaRulesMapper.selectList(new QueryWrapper<SalesAreaRules>()
                    .eq("biz_id", bizId).eq("dept_id", nodeId).lt("user_id", 0)
                    .notIn("product_line_id", pIds)));
            if (CollectionUtils.isNotEmpty(salesAreaRules)) {
                Map<Long, Set<String>> pId2AreaIdsMap = Maps.newHashMap();
                salesAreaRules.forEach(rule -> {
                    Set<String> areaIds = pId2AreaIdsMap.getOrDefault(rule.getProductLineId(),
                            Sets.newHashSet());
                    areaIds.addAll(
                            Splitter.on(",").omitEmptyStrings().splitToList(rule.getAreaIds()));
                    pId2AreaIdsMap.put(rule.getProductLineId(), areaIds);
                });
                return pId2AreaIdsMap;
            }
        }
        return result;
    }

    /**
     * Returns the department-level rules (user_id < 0) of the given departments followed by every
     * rule of the given users, for one product line. A null or empty collection skips its query,
     * so with both empty the result is an empty list.
     */
    private List<SalesAreaRules> queryPLineRulesByDeptIdOrUserId(Long bizId, Long productLineId,
            Collection<Long> deptIds, Collection<Long> userIds) {
        List<SalesAreaRules> rules = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(deptIds)) {
            rules.addAll(salesAreaRulesMapper.selectList(new QueryWrapper<SalesAreaRules>()
                    .eq("biz_id", bizId).eq("product_line_id", productLineId)
                    .in("dept_id", deptIds).lt("user_id", 0L)));
        }
        if (CollectionUtils.isNotEmpty(userIds)) {
            rules.addAll(salesAreaRulesMapper.selectList(new QueryWrapper<SalesAreaRules>()
                    .eq("biz_id", bizId).eq("product_line_id", productLineId)
                    .in("user_id", userIds)));
        }
        return rules;
    }

}
