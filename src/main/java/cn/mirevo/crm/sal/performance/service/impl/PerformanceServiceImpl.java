/*
 * Backs the sales-performance screens: it reads and writes monthly per-user performance targets
 * (PerformanceSetting) and monthly completed amounts (PersonPerformanceStatistic), reports them
 * per user, per department or as totals, and exports them as xlsx sheets. The query methods take
 * the logged-in user from LoginUtils and limit every lookup to the users and departments that
 * userRoleCommonService reports as managed by that user; a chosen department is resolved through
 * NodeService to itself plus all its descendants. Year and month fall back to the current calendar
 * month when the request leaves them null. modBelongUser moves order performance records to
 * another user and turns each move into plus and minus deltas on the per-user statistics. The two
 * export methods reuse the list methods, and the user export pages through them 200 users at a
 * time.
 */
package cn.mirevo.crm.sal.performance.service.impl;

import cn.mirevo.crm.common.utils.ExportUtil;
import cn.mirevo.crm.dal.jyxb.mapper.AdminInfoExtMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.performance.dto.DeptIdAndUserIdDto;
import cn.mirevo.crm.dal.performance.dto.PerformanceSettingQuery;
import cn.mirevo.crm.dal.performance.entity.OrderPerformanceDetail;
import cn.mirevo.crm.dal.performance.entity.PerformanceSetting;
import cn.mirevo.crm.dal.performance.entity.PersonPerformanceStatistic;
import cn.mirevo.crm.dal.performance.mapper.OrderPerformanceDetailMapper;
import cn.mirevo.crm.dal.performance.mapper.PerformanceSettingMapper;
import cn.mirevo.crm.dal.performance.mapper.PersonPerformanceStatisticMapper;
import cn.mirevo.crm.sal.performance.dto.PerformanceDto;
import cn.mirevo.crm.sal.performance.dto.req.ModBelongUserReqDto;
import cn.mirevo.crm.sal.performance.dto.req.PerformanceAddReqDto;
import cn.mirevo.crm.sal.performance.dto.req.PerformanceExportReq;
import cn.mirevo.crm.sal.performance.dto.req.PerformanceReqDto;
import cn.mirevo.crm.sal.performance.dto.req.PerformanceTargetDto;
import cn.mirevo.crm.sal.performance.dto.req.RepairPersonalPerformanceReq;
import cn.mirevo.crm.sal.performance.dto.resp.DeptDimensionListRespDto;
import cn.mirevo.crm.sal.performance.dto.resp.PerformanceDetailRespDto;
import cn.mirevo.crm.sal.performance.dto.resp.PerformanceSetUserRespDto;
import cn.mirevo.crm.sal.performance.dto.resp.UserDimensionListRespDto;
import cn.mirevo.crm.sal.performance.service.OrderPerformanceDetailFixService;
import cn.mirevo.crm.sal.performance.service.PerformanceService;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.ApiResult;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 业绩管理service
 *
 */
@Service
public class PerformanceServiceImpl implements PerformanceService {

    private static final Logger log = LoggerFactory.getLogger(PerformanceServiceImpl.class);

    /**
     * Supplies the managed user and department id sets that bound the report queries and the
     * ownership check in modBelongUser.
     */
    @Resource
    private UserRoleCommonService userRoleCommonService;

    /**
     * Resolves user numbers to ids, pages users by department or by id, and maps user ids to names
     * and departments.
     */
    @Resource
    private ScrmUserService scrmUserService;

    /**
     * Turns department numbers into ids, expands a department into its descendant ids, and builds
     * each department's name chain with its parents.
     */
    @Resource
    private NodeService nodeService;

    /**
     * Reads and writes the monthly targets, keyed by business, year, month, department and user.
     */
    @Resource
    private PerformanceSettingMapper performanceSettingMapper;

    /**
     * Reads and writes the monthly completed amounts that the reports set beside the targets.
     */
    @Resource
    private PersonPerformanceStatisticMapper personPerformanceStatisticMapper;

    /**
     * Used here only to look up job titles, keyed by Integer, for users whose wework id is made of
     * digits.
     */
    @Resource
    private AdminInfoExtMapper adminInfoExtMapper;

    @Resource
    private LeadsLibMapper leadsLibMapper;

    /**
     * Holds the per-order performance records whose belonging user modBelongUser changes.
     */
    @Resource
    private OrderPerformanceDetailMapper orderPerformanceDetailMapper;

    /**
     * handlePerformance hands every recomputation of a user's month to this service.
     */
    @Resource
    private OrderPerformanceDetailFixService orderPerformanceDetailFixService;

    // 业绩变更原因Id
    private static final Set<String> CHARGE_REASON_IDS = Sets.newHashSet("2001", "2002", "2004", "2007", "2008", "2009");

    /**
     * The column order of the user export. The row loop picks each cell's content by exact string
     * match against these titles, so renaming a title also means changing its matching branch in
     * userDimensionExport.
     */
    private static final String[] USER_DIMENSION_HEADS = new String[]{"部门", "姓名", "在职状态", "职级", "月份", "业绩目标(元)", "实际业绩额(元)", "业绩完成率", "业绩设定时间", "业绩设定人"};

    /**
     * The column order of the department export. As with the user headings, cells are chosen by
     * exact string match in deptDimensionExport.
     */
    private static final String[] DEPT_DIMENSION_HEADS = new String[]{"部门", "月份", "业绩目标(元)", "实际业绩额(元)", "业绩完成率"};

    // 只能修改7天内的记录
    private static final int DAY_DIFF = 7;

    /**
     * Sums the month's targets and completed amounts over one scope. With no department and no
     * user, the scope is every managed user. Otherwise it is the chosen department subtree, the
     * chosen user, or both, each checked against the caller's rights first. A null sum from a
     * mapper leaves the matching response field at its default.
     */
    @Override
    public PerformanceDetailRespDto detail(PerformanceReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        Long bizId = userInfo.getBizId();
        log.info("detail,reqDto:{},operatorId:{}", reqDto, userId);
        // 当前用户的管辖成员和部门集合
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        PerformanceSettingQuery settingQuery = new PerformanceSettingQuery();
        settingQuery.setBizId(bizId);
        // Blank means null or whitespace only. With both filters blank, only user ids go into the
        // query and no department ids are set.
        if (StringUtils.isBlank(reqDto.getDeptId()) && StringUtils.isBlank(reqDto.getUserId())) {
            // 全部成员集合
            settingQuery.setUserIds(manageUserIds);
        } else {
            // The department and user filters are independent. When both are given, the query
            // carries the subtree's department ids and the single user id together.
            if (StringUtils.isNotBlank(reqDto.getDeptId())) {
                // 当前用户的管辖部门集合
                Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
                if (CollectionUtils.isEmpty(manageNodeIds)) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无管辖部门");
                }
                // 获取选择部门下的子部门及自身id集合
                Long nodeId = nodeService.getIdByNum(bizId, reqDto.getDeptId());
                // Only the chosen department itself must be in the managed set. Its descendants
                // are then added without checking each one.
                if (!manageNodeIds.contains(nodeId)) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无所选部门的管辖权限");
                }
                // The subtree includes the chosen node itself, so a department with no children
                // still yields a one-element set.
                Set<Long> nodeIds = nodeService.getPosterityIds(nodeId, bizId);
                settingQuery.setDeptIds(nodeIds);
            }
            if (StringUtils.isNotBlank(reqDto.getUserId())) {
                Long reqUserId = scrmUserService.getIdByNum(reqDto.getUserId());
                if (!manageUserIds.contains(reqUserId)) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无所选员工的管辖权限");
                }
                // Replaces the full managed set, so only this one user's rows are summed.
                settingQuery.setUserIds(Sets.newHashSet(reqUserId));
            }
        }
        Calendar cal = Calendar.getInstance();
        // 获取当前日期的年份和月份(1-12)
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        if (reqDto.getYear() != null) {
            settingQuery.setYear(reqDto.getYear());
        } else {
            settingQuery.setYear(year);
        }
        if (reqDto.getMonth() != null) {
            settingQuery.setMonth(reqDto.getMonth());
        } else {
            settingQuery.setMonth(month);
        }
        // Both sums run on the same query object, so targets and completed amounts always cover
        // the same business, month and scope.
        Long totalTargetAmount = performanceSettingMapper.queryTotalTargetAmountByQuery(settingQuery);
        Long totalCompletedAmount = personPerformanceStatisticMapper.queryTotalCompletedAmountByQuery(settingQuery);

        PerformanceDetailRespDto respDto = new PerformanceDetailRespDto();
        // A mapper returns null when no row matches. The field then keeps whatever default
        // PerformanceSetUserRespDto gives it.
        if (totalTargetAmount != null) {
            respDto.setTotalTargetAmount(totalTargetAmount);
        }
        if (totalCompletedAmount != null) {
            respDto.setTotalCompletedAmount(totalCompletedAmount);
        }
        return respDto;
    }

    /**
     * Lists one page of users from a managed department subtree. For each user it shows the
     * requested month's target (with the updater's name and the update time), the previous month's
     * target and the previous month's completed amount, plus a job title when one is found. The
     * total and current page counts are written back into the request's PageDto.
     */
    @Override
    public List<PerformanceSetUserRespDto> setList(PerformanceReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        Long bizId = userInfo.getBizId();
        log.info("setList,reqDto:{},operatorId:{}", reqDto, userId);
        // 验证参数
        reqDto.validateSetListParams();

        // 当前用户的管辖部门集合
        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
        if (CollectionUtils.isEmpty(manageNodeIds)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无管辖的部门");
        }

        // 获取选择部门下的子部门及自身id集合
        Long nodeId = nodeService.getIdByNum(bizId, reqDto.getDeptId());
        // The chosen department itself has to be managed. Descendant nodes are not checked one by
        // one.
        if (!manageNodeIds.contains(nodeId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无该部门的管辖权限");
        }
        Set<Long> nodeIds = nodeService.getPosterityIds(nodeId, bizId);

        // Paging is done by the user service. The request's PageDto carries the page number and
        // size in and the counts out.
        ApiResult apiResult = scrmUserService.getPagedUserByNodeIdsAndPageDto(bizId, nodeIds, reqDto.getPageDto());

        // A null page means an empty list is returned and the request's page counters are left
        // untouched.
        if (apiResult.getData() == null) {
            return Collections.emptyList();
        }

        // The cast trusts the user service to put a List of UserSimpleInfo in the data field.
        List<UserSimpleInfo> userSimpleInfos = (List<UserSimpleInfo>) apiResult.getData();
        // The total comes from the service. The current page count is the size of the list
        // actually returned.
        reqDto.getPageDto().setCount(apiResult.getPageDto().getCount());
        reqDto.getPageDto().setCurPageCount(userSimpleInfos.size());
        Set<Long> userIds = userSimpleInfos.stream().map(UserSimpleInfo::getId).collect(Collectors.toSet());

        // 当月业绩设定情况
        PerformanceSettingQuery performanceSettingQuery = new PerformanceSettingQuery();
        performanceSettingQuery.setBizId(bizId);
        performanceSettingQuery.setYear(reqDto.getYear());
        performanceSettingQuery.setMonth(reqDto.getMonth());
        performanceSettingQuery.setUserIds(userIds);
        List<PerformanceSetting> curMonthPerformanceSettings = performanceSettingMapper.selectListByQuery(performanceSettingQuery);
        // Stays null when no targets exist for the month. Every later name lookup is guarded by
        // MapUtils.isNotEmpty.
        Map<Long, String> userId2NameMap = null;
        if (CollectionUtils.isNotEmpty(curMonthPerformanceSettings)) {
            // The updater is looked up, not the creator, and the updater's name is what appears as
            // creatorName in each row.
            Set<Long> updatorIds = curMonthPerformanceSettings.stream().map(PerformanceSetting::getUpdateBy).collect(Collectors.toSet());
            userId2NameMap = scrmUserService.getNameByIds(updatorIds);
        }

        // 上一个月业绩设定情况
        if (reqDto.getMonth() == 1) {
            // The previous month is found by changing the same query object in place. Month 1 of
            // year Y becomes month 12 of year Y-1; any other month, such as 5, becomes month 4 in
            // the same year.
            performanceSettingQuery.setMonth(12);
            performanceSettingQuery.setYear(reqDto.getYear() - 1);
        } else {
            // Only the month changes here, so the year stays as requested.
            performanceSettingQuery.setMonth(reqDto.getMonth() - 1);
        }
        // This query and the statistics query right after it both run on the shifted month. Both
        // must stay after the shift, and the current-month settings must stay before it.
        List<PerformanceSetting> preMonthPerformanceSettings = performanceSettingMapper.selectListByQuery(performanceSettingQuery);

        // 上一个月业绩完成情况
        List<PersonPerformanceStatistic> performanceStatistics = personPerformanceStatisticMapper.selectListByQuery(performanceSettingQuery);

        // Only wework ids made entirely of digits are collected, because job titles are keyed by
        // number. A user whose id contains letters gets no job title.
        Set<Long> jyxbUserIds = Sets.newHashSet();
        for (UserSimpleInfo simpleInfo : userSimpleInfos) {
            if (StringUtils.isNotBlank(simpleInfo.getWeworkUserId()) && NumberUtils.isDigits(simpleInfo.getWeworkUserId())) {
                jyxbUserIds.add(Long.parseLong(simpleInfo.getWeworkUserId()));
            }
        }
        // Starts as an empty map so the MapUtils check in the loop is false when no numeric ids
        // exist.
        Map<Integer, String> jyxbUserId2JobTitleMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(jyxbUserIds)) {
            // 职级
            jyxbUserId2JobTitleMap = adminInfoExtMapper.selectJobTitleByUerIds(jyxbUserIds);
        }
        List<PerformanceSetUserRespDto> respDtos = Lists.newArrayList();

        for (UserSimpleInfo userSimpleInfo : userSimpleInfos) {
            PerformanceSetUserRespDto performanceSetUserRespDto = new PerformanceSetUserRespDto();
            respDtos.add(performanceSetUserRespDto);
            performanceSetUserRespDto.setUserId(userSimpleInfo.getId());
            performanceSetUserRespDto.setUserName(userSimpleInfo.getName());
            performanceSetUserRespDto.setDeptId(userSimpleInfo.getNodeId());
            if (MapUtils.isNotEmpty(jyxbUserId2JobTitleMap) && StringUtils.isNotBlank(userSimpleInfo.getWeworkUserId()) && NumberUtils.isDigits(userSimpleInfo.getWeworkUserId())) {
                // 职级
                long jyxbUserId = Long.parseLong(userSimpleInfo.getWeworkUserId());
                // The title map has Integer keys. Ids above Integer.MAX_VALUE are skipped, because
                // the int cast would wrap: 3000000000, for example, would become a negative key.
                if (jyxbUserId <= Integer.MAX_VALUE) {
                    performanceSetUserRespDto.setJobTitle(jyxbUserId2JobTitleMap.get((int) jyxbUserId));
                }
            }
            performanceSetUserRespDto.setYear(reqDto.getYear());
            performanceSetUserRespDto.setMonth(reqDto.getMonth());
            // Each user scans the whole settings list and stops at the first row for that user.
            // The cost grows with page size times the number of settings, which the page bounds.
            if (CollectionUtils.isNotEmpty(curMonthPerformanceSettings)) {
                for (PerformanceSetting performanceSetting : curMonthPerformanceSettings) {
                    if (userSimpleInfo.getId().equals(performanceSetting.getUserId())) {
                        performanceSetUserRespDto.setCurMonthTargetAmount(performanceSetting.getTargetAmount());
                        performanceSetUserRespDto.setCreateTime(performanceSetting.getUpdateTime());
                        if (MapUtils.isNotEmpty(userId2NameMap)) {
                            performanceSetUserRespDto.setCreatorName(userId2NameMap.get(performanceSetting.getUpdateBy()));
                        }
                        break;
                    }
                }
            }
            // The previous month's target uses the same first-match scan over the shifted-month
            // settings.
            if (CollectionUtils.isNotEmpty(preMonthPerformanceSettings)) {
                for (PerformanceSetting performanceSetting : preMonthPerformanceSettings) {
                    if (userSimpleInfo.getId().equals(performanceSetting.getUserId())) {
                        performanceSetUserRespDto.setPreMonthTargetAmount(performanceSetting.getTargetAmount());
                        break;
                    }
                }
            }
            // The previous month's completed amount comes from the first statistic row for the
            // user. A user with rows in several departments shows only the first one.
            if (CollectionUtils.isNotEmpty(performanceStatistics)) {
                for (PersonPerformanceStatistic performanceStatistic : performanceStatistics) {
                    if (userSimpleInfo.getId().equals(performanceStatistic.getUserId())) {
                        performanceSetUserRespDto.setPreMonthCompletedAmount(performanceStatistic.getCompletedAmount());
                        break;
                    }
                }
            }
        }

        return respDtos;
    }

    /**
     * Builds one PerformanceSetting per target in the request and writes them all with one
     * batchAddOrUpdate call. Year and month come from the request, not from each target, so every
     * row in a call belongs to the same month. The caller is recorded as both creator and updater.
     */
    @Override
    public void setAdd(PerformanceAddReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        Long bizId = userInfo.getBizId();
        log.info("setAdd,reqDto:{},operatorId:{}", reqDto, userId);
        // 验证参数
        reqDto.validateParams();
        // One timestamp is shared by every row, so the whole batch carries the same create and
        // update time.
        Date curDate = new Date();
        List<PerformanceSetting> performanceSettings = Lists.newArrayList();
        for (PerformanceTargetDto performanceTargetDto : reqDto.getPerformances()) {
            PerformanceSetting performanceSetting = new PerformanceSetting();
            performanceSettings.add(performanceSetting);
            performanceSetting.setBizId(bizId);
            performanceSetting.setDeptId(performanceTargetDto.getDeptId());
            performanceSetting.setUserId(performanceTargetDto.getUserId());
            performanceSetting.setTargetAmount(performanceTargetDto.getTargetAmount());
            performanceSetting.setYear(reqDto.getYear());
            performanceSetting.setMonth(reqDto.getMonth());
            performanceSetting.setCreateBy(userId);
            performanceSetting.setUpdateBy(userId);
            performanceSetting.setCreateTime(curDate);
            performanceSetting.setUpdateTime(curDate);
        }
        // An empty performances list would reach the mapper as an empty list, unless
        // validateParams rejects it earlier.
        performanceSettingMapper.batchAddOrUpdate(performanceSettings);
    }

    /**
     * Pages the users to report for one month, with target, completed amount, department name
     * chain, job title, the last target update, and the user's deleted flag. The base set is the
     * managed users not marked deleted. A chosen department narrows both the managed departments
     * and the users. Users who have targets or statistics in the managed departments that month
     * are then added back, so departed staff with records still appear. A chosen user narrows the
     * set last.
     */
    @Override
    public List<UserDimensionListRespDto> userDimensionList(PerformanceReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        Long bizId = userInfo.getBizId();
        log.info("userDimensionList,reqDto:{},operatorId:{}", reqDto, userId);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        if (reqDto.getYear() != null) {
            year = reqDto.getYear();
        }
        if (reqDto.getMonth() != null) {
            month = reqDto.getMonth();
        }
        PerformanceSettingQuery performanceSettingQuery = new PerformanceSettingQuery();
        performanceSettingQuery.setBizId(bizId);
        performanceSettingQuery.setYear(year);
        performanceSettingQuery.setMonth(month);
        // 当前用户的管辖成员
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIdsExcludeDeleted();
        // 当前用户管辖的部门集合
        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();

        // Blank is null or whitespace only. The department branch is skipped then, and the managed
        // node set is used as returned.
        if (StringUtils.isNotBlank(reqDto.getDeptId())) {
            // 当前用户的管辖部门集合
            if (CollectionUtils.isEmpty(manageNodeIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无管辖部门");
            }
            // 获取选择部门下的子部门及自身id集合
            Long nodeId = nodeService.getIdByNum(bizId, reqDto.getDeptId());
            // The chosen department itself must be managed before its subtree is used.
            if (!manageNodeIds.contains(nodeId)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无所选部门的管辖权限");
            }
            Set<Long> nodeIds = nodeService.getPosterityIds(nodeId, bizId);
            // Narrows the managed departments in place to those inside the chosen subtree. For
            // example, managed {1,2,3} and subtree {2,4} leave {2}.
            manageNodeIds.retainAll(nodeIds);
            if (CollectionUtils.isEmpty(manageNodeIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无所选部门的管辖权限");
            }
            // Users are taken from the narrowed departments, not from the whole subtree.
            Set<Long> userIds = scrmUserService.queryIdsByNodeIds(manageNodeIds);
            // With no users there, an empty list is returned before any paging, and the request's
            // PageDto is not changed.
            if (CollectionUtils.isEmpty(userIds)) {
                log.info("管辖的部门下没有对应的用户");
                return Collections.emptyList();
            }
            // Keeps only managed, non-deleted users who belong to the narrowed departments.
            manageUserIds.retainAll(userIds);
        }

        // Stays null when there are no managed departments. Later steps then skip the add-back and
        // the amount lookups.
        List<PerformanceSetting> performanceSettings = null;
        if (CollectionUtils.isNotEmpty(manageNodeIds)) {
            // Returns full setting rows for every user in the managed departments that month. They
            // are used later for amounts and names, not only for ids.
            performanceSettings = performanceSettingMapper.selectUserIdsByParams(bizId, year, month, manageNodeIds);
            // Adding these ids after the department narrowing keeps departed users whose records
            // sit in the narrowed departments.
            if (CollectionUtils.isNotEmpty(performanceSettings)) {
                // 管辖的离职人员业绩设定情况不包含在管辖用户中，将其设定情况包含在内
                manageUserIds.addAll(performanceSettings.stream().map(PerformanceSetting::getUserId).collect(Collectors.toSet()));
            }
        }
        List<PersonPerformanceStatistic> performanceStatistics = null;
        if (CollectionUtils.isNotEmpty(manageNodeIds)) {
            // Statistics are fetched the same way, and their user ids also enter the set.
            performanceStatistics = personPerformanceStatisticMapper.selectUserIdsByParams(bizId, year, month, manageNodeIds);
            if (CollectionUtils.isNotEmpty(performanceStatistics)) {
                // 管辖的离职人员业绩完成情况不包含在管辖用户中，将其完成情况包含在内
                manageUserIds.addAll(performanceStatistics.stream().map(PersonPerformanceStatistic::getUserId).collect(Collectors.toSet()));
            }
        }

        // The single-user check runs after the add-backs, so a departed user with records in a
        // managed department can still be chosen.
        if (StringUtils.isNotBlank(reqDto.getUserId())) {
            // A user number that matches no user gives a null id here, and the contains check
            // below then decides the outcome.
            Long reqUserId = scrmUserService.getIdByNum(reqDto.getUserId());
            if (!manageUserIds.contains(reqUserId)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无所选员工的管辖权限");
            }
            // Retaining a one-element set leaves at most that user.
            manageUserIds.retainAll(Sets.newHashSet(reqUserId));
        }

        // Paging happens over the final id set. Page number and size come from the request's
        // PageDto.
        ApiResult apiResult = scrmUserService.getPagedUserByUserIdsAndPageDto(bizId, manageUserIds, reqDto.getPageDto());

        // A null page ends the listing. The export loop relies on this, because an empty result
        // stops it.
        if (apiResult.getData() == null) {
            return Collections.emptyList();
        }
        // The cast trusts the user service to return a List of UserSimpleInfo as data.
        List<UserSimpleInfo> userSimpleInfos = (List<UserSimpleInfo>) apiResult.getData();
        // Replaces the request's PageDto with the one from the service. The export sets its own
        // PageDto again before each call, so this does not change its page counter.
        reqDto.setPageDto(apiResult.getPageDto());
        // As in setList, only wework ids made of digits are gathered for the job title lookup.
        Set<Long> jyxbUserIds = Sets.newHashSet();
        for (UserSimpleInfo simpleInfo : userSimpleInfos) {
            if (StringUtils.isNotBlank(simpleInfo.getWeworkUserId()) && NumberUtils.isDigits(simpleInfo.getWeworkUserId())) {
                jyxbUserIds.add(Long.parseLong(simpleInfo.getWeworkUserId()));
            }
        }
        // Stays null when no numeric ids exist, and the loop below checks it with
        // MapUtils.isNotEmpty.
        Map<Integer, String> jyxbUserId2JobTitleMap = null;
        if (CollectionUtils.isNotEmpty(jyxbUserIds)) {
            // 职级
            jyxbUserId2JobTitleMap = adminInfoExtMapper.selectJobTitleByUerIds(jyxbUserIds);
        }

        Set<Long> userIds = userSimpleInfos.stream().map(UserSimpleInfo::getId).collect(Collectors.toSet());
        performanceSettingQuery.setUserIds(userIds);

        List<DeptIdAndUserIdDto> deptIdAndUserIdDtos = Lists.newArrayList();
        // Gathers every department a row might show: each user's current node, plus the
        // departments named on the settings and statistics. One name lookup then covers all of
        // them.
        Set<Long> deptIds = Sets.newHashSet();
        for (UserSimpleInfo simpleInfo : userSimpleInfos) {
            DeptIdAndUserIdDto deptIdAndUserIdDto = new DeptIdAndUserIdDto();
            deptIdAndUserIdDtos.add(deptIdAndUserIdDto);
            deptIdAndUserIdDto.setDeptId(simpleInfo.getNodeId());
            deptIdAndUserIdDto.setUserId(simpleInfo.getId());
            deptIds.add(simpleInfo.getNodeId());
        }

        // 获取最新业绩设定的更新人名称
        Map<Long, String> userId2NameMap = null;
        // The settings span every user in the managed departments, not just this page, so updater
        // names are fetched for all of them.
        if (CollectionUtils.isNotEmpty(performanceSettings)) {
            Set<Long> settingUserIds = performanceSettings.stream().map(PerformanceSetting::getUpdateBy).collect(Collectors.toSet());
            userId2NameMap = scrmUserService.getNameByIds(settingUserIds);
            deptIds.addAll(performanceSettings.stream().map(PerformanceSetting::getDeptId).collect(Collectors.toSet()));
        }
        // Statistic departments are added too, because a statistic's department can replace the
        // setting's department in a row.
        if (CollectionUtils.isNotEmpty(performanceStatistics)) {
            deptIds.addAll(performanceStatistics.stream().map(PersonPerformanceStatistic::getDeptId).collect(Collectors.toSet()));
        }
        // 获取部门名称和各级父级部门的名称 电销部>混合电销部
        Map<Long, List<String>> deptId2NamesMap = nodeService.getOrgNameWithParentNames(bizId, deptIds);


        // One response row is built per paged user, in the order the user service returned them.
        List<UserDimensionListRespDto> respDtos = Lists.newArrayList();

        // For each user, the name chain is chosen in this order: the statistic's department if a
        // statistic matches, otherwise the setting's department, otherwise the user's current
        // node.
        for (UserSimpleInfo userSimpleInfo : userSimpleInfos) {
            UserDimensionListRespDto respDto = new UserDimensionListRespDto();
            respDtos.add(respDto);
            respDto.setUserName(userSimpleInfo.getName());
            respDto.setDeptId(userSimpleInfo.getNodeId());
            respDto.setYear(year);
            respDto.setMonth(month);
            if (MapUtils.isNotEmpty(jyxbUserId2JobTitleMap) && StringUtils.isNotBlank(userSimpleInfo.getWeworkUserId()) && NumberUtils.isDigits(userSimpleInfo.getWeworkUserId())) {
                // 职级
                long jyxbUserId = Long.parseLong(userSimpleInfo.getWeworkUserId());
                if (jyxbUserId <= Integer.MAX_VALUE) {
                    respDto.setJobTitle(jyxbUserId2JobTitleMap.get((int) jyxbUserId));
                }
            }
            // The first setting row for the user supplies the target, the update time, the
            // updater's name and an initial department name chain.
            if (CollectionUtils.isNotEmpty(performanceSettings)) {
                for (PerformanceSetting performanceSetting : performanceSettings) {
                    if (userSimpleInfo.getId().equals(performanceSetting.getUserId())) {
                        respDto.setTargetAmount(performanceSetting.getTargetAmount());
                        respDto.setCreateTime(performanceSetting.getUpdateTime());
                        if (MapUtils.isNotEmpty(userId2NameMap)) {
                            respDto.setCreatorName(userId2NameMap.get(performanceSetting.getUpdateBy()));
                        }

                        // 获取部门名称和各级父级部门的名称 电销部>混合电销部
                        Long deptId = performanceSetting.getDeptId();
                        // Taken from the setting's department, which can differ from the user's
                        // current node if the user has moved.
                        respDto.setDeptNames(deptId2NamesMap.get(deptId));
                        break;
                    }
                }
            }
            // The first statistic row for the user supplies the completed amount and replaces the
            // department names with its own department.
            if (CollectionUtils.isNotEmpty(performanceStatistics)) {
                for (PersonPerformanceStatistic performanceStatistic : performanceStatistics) {
                    if (userSimpleInfo.getId().equals(performanceStatistic.getUserId())) {
                        respDto.setCompletedAmount(performanceStatistic.getCompletedAmount());
                        // 获取部门名称和各级父级部门的名称 电销部>混合电销部
                        if (MapUtils.isNotEmpty(deptId2NamesMap)) {
                            // Because this comes after the setting match, the statistic's
                            // department wins when both records exist.
                            respDto.setDeptNames(deptId2NamesMap.get(performanceStatistic.getDeptId()));
                        }
                        // 获取部门名称和各级父级部门的名称 电销部>混合电销部
                        respDto.setDeptNames(deptId2NamesMap.get(performanceStatistic.getDeptId()));
                        break;
                    }
                }
            }
            // Falls back to the user's current node only when neither record produced a name
            // chain.
            if (MapUtils.isNotEmpty(deptId2NamesMap) && CollectionUtils.isEmpty(respDto.getDeptNames()) && CollectionUtils.isEmpty(respDto.getDeptNames())) {
                // 缺省情况下，用户当前所在部门名称
                respDto.setDeptNames(deptId2NamesMap.get(userSimpleInfo.getNodeId()));
            }
            // The deleted flag drives the employment status column in the user export.
            respDto.setIsDeleted(userSimpleInfo.getIsDeleted());
        }
        return respDtos;
    }

    /**
     * Returns one row per managed department for the month, with that department's summed target
     * and completed amount. Null ids and node 0 are removed first, and a chosen department narrows
     * the set to its subtree. Unlike detail, the chosen department need not be managed itself;
     * some overlap with the managed set is enough.
     */
    @Override
    public List<DeptDimensionListRespDto> deptDimensionList(PerformanceReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        Long bizId = userInfo.getBizId();
        log.info("deptDimensionList,reqDto:{},operatorId:{}", reqDto, userId);
        // 当前用户管辖的部门集合
        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
        // With no managed departments, an empty list is returned instead of an error, unlike
        // detail and setList.
        if (CollectionUtils.isEmpty(manageNodeIds)) {
            // 当前用户没有管辖的部门
            log.info("当前用户无管辖部门");
            return Collections.emptyList();
        }
        // 过滤掉未分配部门nodeId=0
        manageNodeIds = manageNodeIds.stream().filter(manageNodeId -> manageNodeId != null && manageNodeId != 0L).collect(Collectors.toSet());
        // The filter collects into a new set, so the retainAll below changes that copy and not the
        // set the role service returned.
        if (CollectionUtils.isEmpty(manageNodeIds)) {
            // 当前用户没有管辖的部门
            log.info("当前用户无管辖部门");
            return Collections.emptyList();
        }

        if (StringUtils.isNotBlank(reqDto.getDeptId())) {
            // 获取选择部门下的子部门及自身id集合
            Long nodeId = nodeService.getIdByNum(bizId, reqDto.getDeptId());
            Set<Long> nodeIds = nodeService.getPosterityIds(nodeId, bizId);
            // Keeps only managed departments inside the chosen subtree. An empty intersection is
            // reported as missing rights.
            manageNodeIds.retainAll(nodeIds);
            if (CollectionUtils.isEmpty(manageNodeIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无所选部门管辖权限");
            }
        }

        Calendar cal = Calendar.getInstance();
        // 获取当前日期的年份和月份(1-12)
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        if (reqDto.getYear() != null) {
            year = reqDto.getYear();
        }
        if (reqDto.getMonth() != null) {
            month = reqDto.getMonth();
        }
        // Both maps are keyed by department id. A department with no rows is missing from a map,
        // and its response amount then stays unset.
        Map<Long, Long> deptId2TargetAmountMap = performanceSettingMapper.queryDeptTargetAmountByParams(bizId, year, month, manageNodeIds);
        Map<Long, Long> deptId2CompletedAmountMap = personPerformanceStatisticMapper.queryDeptCompletedAmountByParams(bizId, year, month, manageNodeIds);

        // 获取部门名称和各级父级部门的名称 电销部>混合电销部
        Map<Long, List<String>> deptId2NamesMap = nodeService.getOrgNameWithParentNames(bizId, manageNodeIds);

        List<DeptDimensionListRespDto> respDtos = Lists.newArrayList();

        // Rows follow the iteration order of the set, and no sort is applied, so row order is not
        // stable between calls.
        for (Long deptId : manageNodeIds) {
            DeptDimensionListRespDto respDto = new DeptDimensionListRespDto();
            respDtos.add(respDto);
            respDto.setDeptId(deptId);
            if (MapUtils.isNotEmpty(deptId2NamesMap)) {
                respDto.setDeptNames(deptId2NamesMap.get(deptId));
            }
            respDto.setYear(year);
            respDto.setMonth(month);
            if (MapUtils.isNotEmpty(deptId2TargetAmountMap) && deptId2TargetAmountMap.containsKey(deptId)) {
                respDto.setTargetAmount(deptId2TargetAmountMap.get(deptId));
            }
            if (MapUtils.isNotEmpty(deptId2CompletedAmountMap) && deptId2CompletedAmountMap.containsKey(deptId)) {
                respDto.setCompletedAmount(deptId2CompletedAmountMap.get(deptId));
            }
        }
        return respDtos;
    }

    /**
     * Applies the same department scoping as deptDimensionList but returns only the two totals. If
     * no scope remains, it returns an empty response rather than throwing, except when a chosen
     * department does not overlap the managed set.
     */
    @Override
    public PerformanceDetailRespDto deptDimensionStatistic(PerformanceReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        Long bizId = userInfo.getBizId();
        log.info("deptDimensionStatistic,reqDto:{},operatorId:{}", reqDto, userId);
        PerformanceDetailRespDto respDto = new PerformanceDetailRespDto();

        // 当前用户管辖的部门集合
        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
        if (CollectionUtils.isEmpty(manageNodeIds)) {
            // 当前用户没有管辖的部门
            log.info("当前用户无管辖部门");
            return respDto;
        }

        // 过滤掉未分配部门nodeId=0
        manageNodeIds = manageNodeIds.stream().filter(manageNodeId -> manageNodeId != null && manageNodeId != 0L).collect(Collectors.toSet());
        // The nonzero filter can empty a set that held only unassigned-node ids, and the response
        // is then returned empty.
        if (CollectionUtils.isEmpty(manageNodeIds)) {
            // 当前用户没有管辖的部门
            log.info("当前用户无管辖部门");
            return respDto;
        }

        if (StringUtils.isNotBlank(reqDto.getDeptId())) {
            // 获取选择部门下的子部门及自身id集合
            Long nodeId = nodeService.getIdByNum(bizId, reqDto.getDeptId());
            Set<Long> nodeIds = nodeService.getPosterityIds(nodeId, bizId);
            // The subtree intersection works as in deptDimensionList. No overlap raises a business
            // error.
            manageNodeIds.retainAll(nodeIds);
            if (CollectionUtils.isEmpty(manageNodeIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无所选部门管辖权限");
            }
        }

        Calendar cal = Calendar.getInstance();
        // 获取当前日期的年份和月份(1-12)
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        if (reqDto.getYear() != null) {
            year = reqDto.getYear();
        }
        if (reqDto.getMonth() != null) {
            month = reqDto.getMonth();
        }
        // Totals are added up from the per-department maps, so they cover only the departments
        // left after filtering.
        Map<Long, Long> deptId2TargetAmountMap = performanceSettingMapper.queryDeptTargetAmountByParams(bizId, year, month, manageNodeIds);
        Map<Long, Long> deptId2CompletedAmountMap = personPerformanceStatisticMapper.queryDeptCompletedAmountByParams(bizId, year, month, manageNodeIds);
        // Adds up every department's target. For example, {10: 500, 11: 300} gives 800. An empty
        // map leaves the total unset instead of zero.
        if (MapUtils.isNotEmpty(deptId2TargetAmountMap)) {
            Long totalTargetAmount = 0L;
            for (Long targetAmount : deptId2TargetAmountMap.values()) {
                totalTargetAmount += targetAmount;
            }
            respDto.setTotalTargetAmount(totalTargetAmount);
        }
        // Completed amounts are added up the same way, and an empty map again leaves the field
        // unset.
        if (MapUtils.isNotEmpty(deptId2CompletedAmountMap)) {
            Long totalCompletedAmount = 0L;
            for (Long completedAmount : deptId2CompletedAmountMap.values()) {
                totalCompletedAmount += completedAmount;
            }
            respDto.setTotalCompletedAmount(totalCompletedAmount);
        }
        return respDto;
    }

    /**
     * validateParams runs first. dimensionType 1 selects the user export, and any other value
     * selects the department export.
     */
    @Override
    public void reportExport(PerformanceExportReq req, HttpServletResponse response) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("reportExport,params:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        if (req.getDimensionType() == 1) {
            userDimensionExport(userInfo, req, response);
        } else {
            deptDimensionExport(userInfo, req, response);
        }

    }


    /**
     * Adds amount to one user's statistic for the month of createTime. The credited user is the
     * lead's binding user, or its latest release user when no binding user is present; if neither
     * is positive, nothing is written. The department is always the lead's binding department,
     * even when the release user is credited.
     */
    private void updatePerformanceStatistics(Long bizId, Date createTime, long amount, LeadsLib leadsLib) {
        Long bindingUserId = leadsLib.getBindingUserId();
        if (Objects.isNull(bindingUserId) || bindingUserId <= 0) {
            log.info("商机leadsId:{}没有绑定人", leadsLib.getId());
            // 商机没有绑定人，取其最新释放人
            bindingUserId = leadsLib.getLatestReleaseUserId();
            // Null and values of zero or below both count as absent, so the method returns before
            // any lookup.
            if (Objects.isNull(bindingUserId) || bindingUserId <= 0) {
                log.warn("商机leadsId:{}最近释放人为空", leadsLib.getId());
                return;
            }
        }
        // The binding department is used even when the release user stands in for the binding
        // user.
        Long bindingDeptId = leadsLib.getBindingDeptId();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(createTime);
        int year = calendar.get(Calendar.YEAR);
        // month的取值范围0~11
        int month = calendar.get(Calendar.MONTH) + 1;

        // The row key includes the department, so the same user in two departments keeps two
        // separate monthly rows.
        PersonPerformanceStatistic performanceStatistic = personPerformanceStatisticMapper.selectByParams(bizId, year, month, bindingDeptId, bindingUserId);
        // No row means a new one is inserted with amount as its starting total.
        if (performanceStatistic == null) {
            performanceStatistic = new PersonPerformanceStatistic();
            performanceStatistic.setBizId(bizId);
            performanceStatistic.setDeptId(bindingDeptId);
            performanceStatistic.setUserId(bindingUserId);
            performanceStatistic.setYear(year);
            performanceStatistic.setMonth(month);
            performanceStatistic.setCompletedAmount(amount);
            performanceStatistic.setCreateTime(new Date());
            personPerformanceStatisticMapper.insert(performanceStatistic);
        } else {
            // Read, add, then write. For example, a stored 1500 plus an amount of -200 writes
            // 1300, so negative amounts subtract.
            performanceStatistic.setCompletedAmount(performanceStatistic.getCompletedAmount() + amount);
            personPerformanceStatisticMapper.updateById(performanceStatistic);
        }
    }

    /**
     * For each entry, takes the year and month of its trade time and asks the fix service to
     * recompute that user's performance for that month. The amounts in the entries are not read
     * here. Entries for the same user and month each trigger their own call.
     */
    @Override
    public void handlePerformance(List<PerformanceDto> performanceDtos) {
        if (CollectionUtils.isEmpty(performanceDtos)) {
            log.warn("handlePerformance,performanceDtos集合为空");
            return;
        }

        // One Calendar is reused, and setTime resets it for every entry.
        Calendar calendar = Calendar.getInstance();
        for (PerformanceDto performanceDto : performanceDtos) {
            // Calendar.MONTH is zero-based, so one is added below to get months 1 to 12.
            calendar.setTime(performanceDto.getTradeTime());
            RepairPersonalPerformanceReq repairPersonalPerformanceReq = new RepairPersonalPerformanceReq();
            repairPersonalPerformanceReq.setYear(calendar.get(Calendar.YEAR));
            repairPersonalPerformanceReq.setMonth(calendar.get(Calendar.MONTH) + 1);
            repairPersonalPerformanceReq.setUserIds(Collections.singletonList(performanceDto.getUserId()));
            orderPerformanceDetailFixService.fixPersonalPerformance(repairPersonalPerformanceReq);
        }
    }

    /**
     * Reassigns order performance records to the user given by number, inside one transaction. A
     * null user id ends the call quietly. An unknown record set, a record whose belonging user is
     * not managed, or any record more than DAY_DIFF days old fails the whole request. Valid
     * records turn into plus and minus deltas that are written to the monthly statistics.
     */
    @Transactional
    @Override
    public void modBelongUser(ModBelongUserReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("modBelongUser,params:{},operatorId:{}", reqDto, userInfo.getId());
        // 验证参数
        reqDto.validateParams();
        Long bizId = userInfo.getBizId();
        // The request carries a user number, and it is resolved to the internal id here.
        Long userId = scrmUserService.getIdByNum(reqDto.getUserId());
        // An unknown target user is logged and ignored, not reported as an error.
        if (userId == null) {
            log.warn("根据用户唯一标识{}未查询到用户", reqDto.getUserId());
            return;
        }
        // An empty result, meaning none of the ids matched, is reported as a parameter error.
        List<OrderPerformanceDetail> orderPerformanceDetails = orderPerformanceDetailMapper.selectByIds(reqDto.getIds());
        if (CollectionUtils.isEmpty(orderPerformanceDetails)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        // 只能修改管辖成员的业绩
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        // Ownership is checked on belongUserId for every record. A single record outside the
        // managed set rejects the whole batch.
        if (orderPerformanceDetails.stream().anyMatch(detail -> !manageUserIds.contains(detail.getBelongUserId()))) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        // 变更信息
        List<PerformanceDto> performanceDtos = Lists.newArrayList();

        // Both the age check and the update time use this one instant.
        Date curDate = new Date();
        Calendar calendar = Calendar.getInstance();
        // Collects only the ids of valid records, so invalid or already-assigned records keep
        // their current changed user.
        Set<Long> performanceDetailIds = Sets.newHashSet();
        for (OrderPerformanceDetail performanceDetail : orderPerformanceDetails) {
            // setTime resets the shared Calendar for each record before add shifts it, so the
            // shifts do not pile up across iterations.
            calendar.setTime(performanceDetail.getCreateTime());
            calendar.add(Calendar.DATE, DAY_DIFF);
            // A record created at 10:00 on day 1 has a deadline of 10:00 on day 8. At 10:01 on day
            // 8 it is rejected. All writes happen after this loop, so a rejection leaves nothing
            // changed.
            if (calendar.getTime().before(curDate)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "只能修改7天内的记录");
            }

            // A record already assigned to the target user produces no delta and no update.
            if (userId.equals(performanceDetail.getChangedUserId())) {
                log.warn("performanceDetail.id={}修改前后的业绩归属人都是:{},不用更新", performanceDetail.getId(), userId);
                continue;
            }

            // Only isValid equal to 1 moves amounts. Other values are logged and skipped.
            if (NumberUtils.INTEGER_ONE.equals(performanceDetail.getIsValid())) {
                // 新增用户业绩变更记录
                PerformanceDto addPerformanceDto = buildPerformanceDto(bizId, userId, performanceDetail.getTradeTime(),
                        performanceDetail.getRealPerformanceAmount());
                // Credits the new user at the record's trade time, so the delta lands in the trade
                // month and not the current month.
                performanceDtos.add(addPerformanceDto);
                // The deduction goes to the previous changedUserId, not to belongUserId. For
                // example, an amount of 3000 moved from user 7 to user 9 yields (9, +3000) and (7,
                // -3000). With no previous changed user, only the credit is added.
                if (performanceDetail.getChangedUserId() != null && performanceDetail.getChangedUserId() > 0) {
                    // 扣减原用户业绩变更记录
                    PerformanceDto minusPerformanceDto = buildPerformanceDto(bizId, performanceDetail.getChangedUserId(),
                            performanceDetail.getTradeTime(), -performanceDetail.getRealPerformanceAmount());
                    // The debit carries the same trade time as the credit, so both land in the
                    // same month.
                    performanceDtos.add(minusPerformanceDto);
                }
                performanceDetailIds.add(performanceDetail.getId());
            } else {
                // 数据无效，不修改业绩统计金额
                log.warn("performanceDetailId={}对应的状态无效，不修改业绩统计金额", performanceDetail.getId());
            }
        }

        if (CollectionUtils.isNotEmpty(performanceDetailIds)) {
            // One bulk update sets the new changed user and the change time on all valid records.
            orderPerformanceDetailMapper.updateChangeUserIdByIds(userId, curDate, performanceDetailIds);
        }

        // The statistics are adjusted inside the same transaction as the record update above.
        if (CollectionUtils.isNotEmpty(performanceDtos)) {
            // 个人业绩变更
            handlePersonalPerformance(performanceDtos);
        }
    }

    /**
     * Turns each delta into a statistic row for the user's current department and the trade month,
     * then writes all rows with one insertOrUpdate call. A failure in the user lookup is logged
     * and swallowed, and every row then gets department -1.
     */
    private void handlePersonalPerformance(List<PerformanceDto> performanceDtos) {
        Set<Long> userIds = performanceDtos.stream().map(PerformanceDto::getUserId).collect(Collectors.toSet());
        List<UserSimpleInfo> userSimpleInfos = null;
        // Catching the exception lets the statistics still be written when the user service fails.
        try {
            userSimpleInfos = scrmUserService.getUserInfoByIds(userIds);
        } catch (Exception ex) {
            log.error("调用scrm getUserInfoByIds接口发生异常:", ex);
        }
        // Starts empty, so every lookup falls back to -1 when no user info came back.
        Map<Long, Long> userId2deptIdMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(userSimpleInfos)) {
            // Collectors.toMap throws on a null node id or on two entries with the same user id.
            userId2deptIdMap = userSimpleInfos.stream().collect(Collectors.toMap(UserSimpleInfo::getId, UserSimpleInfo::getNodeId));
        }
        Date curDate = new Date();
        Calendar calendar = Calendar.getInstance();
        // Deltas are not merged here. Two deltas for the same user and month become two rows in
        // the batch passed to insertOrUpdate.
        List<PersonPerformanceStatistic> performanceStatistics = Lists.newArrayList();
        for (PerformanceDto performanceDto : performanceDtos) {
            PersonPerformanceStatistic performanceStatistic = new PersonPerformanceStatistic();
            performanceStatistics.add(performanceStatistic);
            // Users missing from the map, such as departed or unassigned users or users not found
            // after a failed lookup, get department -1.
            Long userId = performanceDto.getUserId();
            // 员工可能存在离职状态或者未分配部门
            Long deptId = userId2deptIdMap.get(userId) != null ? userId2deptIdMap.get(userId) : Long.valueOf(-1);
            performanceStatistic.setBizId(performanceDto.getBizId());
            performanceStatistic.setDeptId(deptId);
            performanceStatistic.setUserId(userId);
            // The shared Calendar is reset for every delta, so year and month come from the trade
            // time, not from the time of writing.
            calendar.setTime(performanceDto.getTradeTime());
            performanceStatistic.setYear(calendar.get(Calendar.YEAR));
            performanceStatistic.setMonth(calendar.get(Calendar.MONTH) + 1);
            // The amount is the signed delta from modBelongUser, not a new total.
            performanceStatistic.setCompletedAmount(performanceDto.getRealPerformanceAmount());
            performanceStatistic.setCreateTime(curDate);
        }
        // 更新业绩统计
        personPerformanceStatisticMapper.insertOrUpdate(performanceStatistics);
    }

    /**
     * Writes the user report. It calls userDimensionList page by page, 200 users at a time,
     * starting at page 1, and writes one row per user until a page comes back empty. rowNum
     * carries on across pages, so the rows follow on from each other under a single header row.
     */
    private void userDimensionExport(CurrentUserInfo userInfo, PerformanceExportReq req, HttpServletResponse response) {
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        // Page size sets how many users each userDimensionList call pulls into memory.
        pageDto.setPageSize(200);
        PerformanceReqDto performanceReqDto = new PerformanceReqDto();
        performanceReqDto.setPageDto(pageDto);
        performanceReqDto.setYear(req.getYear());
        performanceReqDto.setMonth(req.getMonth());
        performanceReqDto.setUserId(req.getUserId());
        performanceReqDto.setDeptId(req.getDeptId());
        // Goes through the same scoping and permission checks as the list screen, so a permission
        // error ends the export with an exception.
        List<UserDimensionListRespDto> respDtos = userDimensionList(performanceReqDto);

        // The formatter is created per call and never shared between threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("sheet1");
        XSSFRow fieldNameRow = sheet.createRow(0);
        fieldNameRow.setHeightInPoints(18);

        XSSFCellStyle headerCellStyle = ExportUtil.createHeaderCellStyle(workbook);
        XSSFCellStyle dataCellStyle = ExportUtil.createDataCellStyle(workbook);
        int columns = USER_DIMENSION_HEADS.length;
        for (int i = 0; i < columns; i++) {
            // POI column width is in 1/256ths of a character, so 3584 makes each column 14
            // characters wide.
            sheet.setColumnWidth(i, 3584);
            XSSFCell fieldNameCell = fieldNameRow.createCell(i);
            fieldNameCell.setCellStyle(headerCellStyle);
            fieldNameCell.setCellValue(new XSSFRichTextString(USER_DIMENSION_HEADS[i]));
        }
        int rowNum = 1;
        // The month is not zero-padded, so month 3 is written with the suffix "-3", not "-03".
        String monthStr = req.getYear() + "-" + req.getMonth();
        // The loop ends only when a page comes back null or empty, which userDimensionList returns
        // after the last user.
        while (CollectionUtils.isNotEmpty(respDtos)) {
            for (UserDimensionListRespDto respDto : respDtos) {
                XSSFRow ssRow = sheet.createRow(rowNum);
                int index = 0;
                for (String fieldName : USER_DIMENSION_HEADS) {
                    XSSFCell cell = ssRow.createCell(index++);
                    cell.setCellStyle(dataCellStyle);
                    // Joins the department name chain with ">" in the order nodeService returned
                    // it.
                    if (fieldName.equals("部门")) {
                        cell.setCellValue(String.join(">", respDto.getDeptNames()));
                    } else if (fieldName.equals("姓名")) {
                        cell.setCellValue(respDto.getUserName());
                    } else if (fieldName.equals("在职状态")) {
                        // Only isDeleted equal to 1 counts as departed. Null and every other value
                        // print as employed.
                        if (NumberUtils.INTEGER_ONE.equals(respDto.getIsDeleted())) {
                            cell.setCellValue("离职");
                        } else {
                            cell.setCellValue("在职");
                        }
                    } else if (fieldName.equals("职级")) {
                        cell.setCellValue("");
                        if (StringUtils.isNotBlank(respDto.getJobTitle())) {
                            cell.setCellValue(respDto.getJobTitle());
                        }
                    } else if (fieldName.equals("月份")) {
                        cell.setCellValue(monthStr);
                    } else if (fieldName.equals("业绩目标(元)")) {
                        // "0.00" is the default text. A present amount overwrites it below.
                        cell.setCellValue("0.00");
                        // For example, 123456 / 10000.0 = 12.3456, which rounds half-up to
                        // "12.35". The value is written as text, so the spreadsheet cell holds a
                        // string, not a number.
                        if (respDto.getTargetAmount() != null) {
                            // 转成元后保留两位小数，四舍五入
                            cell.setCellValue(BigDecimal.valueOf(respDto.getTargetAmount() / 10000.0)
                                    .setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                        }
                    } else if (fieldName.equals("实际业绩额(元)")) {
                        cell.setCellValue("0.00");
                        if (respDto.getCompletedAmount() != null) {
                            cell.setCellValue(BigDecimal.valueOf(respDto.getCompletedAmount() / 10000.0)
                                    .setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                        }
                    } else if (fieldName.equals("业绩完成率")) {
                        cell.setCellValue("");
                        // A rate is written only for a positive target; otherwise the cell stays
                        // blank. For example, 750 of 1000 gives 75.00, and doubleValue turns that
                        // into "75.0%", while 1 of 3 gives "33.33%". A null completed amount
                        // prints "0.00%".
                        if (respDto.getTargetAmount() != null && respDto.getTargetAmount() > 0) {
                            if (respDto.getCompletedAmount() == null) {
                                cell.setCellValue("0.00%");
                            } else {
                                // 完成率
                                cell.setCellValue(BigDecimal.valueOf(respDto.getCompletedAmount() * 100.0 / respDto.getTargetAmount())
                                        .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "%");
                            }
                        }
                    } else if (fieldName.equals("业绩设定时间")) {
                        cell.setCellValue("");
                        if (respDto.getCreateTime() != null) {
                            // The update time of the target is shown as yyyy-MM-dd in the server's
                            // default time zone.
                            cell.setCellValue(simpleDateFormat.format(respDto.getCreateTime()));
                        }
                    } else if (fieldName.equals("业绩设定人")) {
                        cell.setCellValue("");
                        if (respDto.getCreatorName() != null) {
                            cell.setCellValue(respDto.getCreatorName());
                        }
                    }
                }

                rowNum++;
            }
            // Advances the local PageDto's page number and sets it on the request again before the
            // next call.
            pageDto.setPageNum(pageDto.getPageNum() + 1);
            performanceReqDto.setPageDto(pageDto);
            respDtos = userDimensionList(performanceReqDto);
        }
        // ExportUtil writes the finished workbook to the HTTP response under this file name.
        ExportUtil.setResponse(response, workbook, "成员纬度业绩目标完成报表.xlsx");
    }

    /**
     * Writes the department report from a single deptDimensionList call, without paging, one row
     * per department. Any exception while building the data is logged and replaced by an empty
     * list, so the user still gets a sheet with headers only.
     */
    private void deptDimensionExport(CurrentUserInfo userInfo, PerformanceExportReq req, HttpServletResponse response) {
        PerformanceReqDto performanceReqDto = new PerformanceReqDto();
        performanceReqDto.setDeptId(req.getDeptId());
        performanceReqDto.setYear(req.getYear());
        performanceReqDto.setMonth(req.getMonth());
        List<DeptDimensionListRespDto> respDtos;
        // The request has no PageDto, and deptDimensionList pages nothing, so every department
        // comes back at once.
        try {
            respDtos = deptDimensionList(performanceReqDto);
        } catch (Exception ex) {
            // Exceptions are logged at info level here, and the export then goes on with no rows.
            log.info("构建部门导出数据失败:", ex);
            respDtos = Lists.newArrayList();
        }

        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("sheet1");
        XSSFRow fieldNameRow = sheet.createRow(0);
        fieldNameRow.setHeightInPoints(18);

        XSSFCellStyle headerCellStyle = ExportUtil.createHeaderCellStyle(workbook);
        XSSFCellStyle dataCellStyle = ExportUtil.createDataCellStyle(workbook);
        int columns = DEPT_DIMENSION_HEADS.length;
        for (int i = 0; i < columns; i++) {
            sheet.setColumnWidth(i, 3584);
            XSSFCell fieldNameCell = fieldNameRow.createCell(i);
            fieldNameCell.setCellStyle(headerCellStyle);
            fieldNameCell.setCellValue(new XSSFRichTextString(DEPT_DIMENSION_HEADS[i]));
        }
        int rowNum = 1;
        String monthStr = req.getYear() + "-" + req.getMonth();
        // Rows follow the order of deptDimensionList, which is the iteration order of its
        // department set.
        for (DeptDimensionListRespDto respDto : respDtos) {
            XSSFRow ssRow = sheet.createRow(rowNum);
            int index = 0;
            for (String fieldName : DEPT_DIMENSION_HEADS) {
                XSSFCell cell = ssRow.createCell(index++);
                cell.setCellStyle(dataCellStyle);
                if (fieldName.equals("部门")) {
                    // Joins the department's name chain with ">" in the order nodeService returned
                    // it.
                    cell.setCellValue(String.join(">", respDto.getDeptNames()));
                } else if (fieldName.equals("月份")) {
                    cell.setCellValue(monthStr);
                } else if (fieldName.equals("业绩目标(元)")) {
                    cell.setCellValue("0.00");
                    // Unlike the user export, this writes the rounded amount as a numeric double.
                    // For example, 123456 becomes the number 12.35, while a missing amount keeps
                    // the text "0.00".
                    if (respDto.getTargetAmount() != null) {
                        // 转成元后保留两位小数，四舍五入
                        cell.setCellValue(BigDecimal.valueOf(respDto.getTargetAmount() / 10000.0)
                                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                    }
                } else if (fieldName.equals("实际业绩额(元)")) {
                    cell.setCellValue("0.00");
                    if (respDto.getCompletedAmount() != null) {
                        cell.setCellValue(BigDecimal.valueOf(respDto.getCompletedAmount() / 10000.0)
                                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                    }
                } else if (fieldName.equals("业绩完成率")) {
                    // No blank default is written here. The cell stays empty unless the target is
                    // positive, and then the rate follows the same rounding as the user export.
                    if (respDto.getTargetAmount() != null && respDto.getTargetAmount() > 0) {
                        if (respDto.getCompletedAmount() == null) {
                            cell.setCellValue("0.00%");
                        } else {
                            // 完成率
                            cell.setCellValue(BigDecimal.valueOf(respDto.getCompletedAmount() * 100.0 / respDto.getTargetAmount())
                                    .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "%");
                        }
                    }
                }
            }

            rowNum++;
        }
        ExportUtil.setResponse(response, workbook, "部门纬度业绩目标完成报表.xlsx");
    }

    /**
     * Packs one statistic delta. The sign of realPerformanceAmount gives the direction: positive
     * credits belongUserId and negative debits it.
     */
    private PerformanceDto buildPerformanceDto(Long bizId, Long belongUserId, Date tradeTime, Long realPerformanceAmount) {
        PerformanceDto performanceDto = new PerformanceDto();
        performanceDto.setBizId(bizId);
        performanceDto.setUserId(belongUserId);
        performanceDto.setTradeTime(tradeTime);
        performanceDto.setRealPerformanceAmount(realPerformanceAmount);
        return performanceDto;
    }

}
