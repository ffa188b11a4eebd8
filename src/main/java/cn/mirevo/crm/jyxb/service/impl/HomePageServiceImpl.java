/*
 * Backs the home-page endpoints. Only the sales statistics query and the performance detail export
 * do work; every other public method throws UnsupportedOperationException. orderStatistics turns
 * the request filters into an OrderStatisticQuery, narrows it by parent ids that selectParentIds
 * resolves, then counts and reads rows through V3ParentAccountMapper and maps them to
 * OrderStatisticsItem. exportOrderPerformanceDetail collects the caller plus the users they manage
 * and reads OrderPerformanceDetail rows 500 at a time. buildOrderPerformanceDetailDtos then adds
 * lead, user, department, teacher and union names to each page. When a PageDto is passed in,
 * orderStatistics writes count and curPageCount back into that same object.
 */
package cn.mirevo.crm.jyxb.service.impl;

import cn.mirevo.crm.common.enums.JyxbAccountType;
import cn.mirevo.crm.dal.jyxb.dto.OrderStatisticDto;
import cn.mirevo.crm.dal.jyxb.dto.OrderStatisticQuery;
import cn.mirevo.crm.dal.jyxb.entity.UserParentBasicInfo;
import cn.mirevo.crm.dal.jyxb.entity.UserUnion;
import cn.mirevo.crm.dal.jyxb.mapper.UserParentBasicInfoMapper;
import cn.mirevo.crm.dal.jyxb.mapper.UserUnionMapper;
import cn.mirevo.crm.dal.jyxb.mapper.V3ParentAccountMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.performance.dto.PerformanceListQuery;
import cn.mirevo.crm.dal.performance.entity.OrderPerformanceDetail;
import cn.mirevo.crm.dal.performance.mapper.OrderPerformanceDetailMapper;
import cn.mirevo.crm.dal.statistics.dto.OrderStatisticsReq;
import cn.mirevo.crm.dal.teacher.entity.Teacher;
import cn.mirevo.crm.dal.teacher.mapper.TeacherMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.jyxb.dto.req.DistinctSearchReq;
import cn.mirevo.crm.jyxb.dto.req.OrderPerformanceDetailReq;
import cn.mirevo.crm.jyxb.dto.req.OverviewReq;
import cn.mirevo.crm.jyxb.dto.req.PersonReportReq;
import cn.mirevo.crm.jyxb.dto.req.TeamStatisticReq;
import cn.mirevo.crm.jyxb.dto.req.TodoTaskReq;
import cn.mirevo.crm.jyxb.dto.req.TopReq;
import cn.mirevo.crm.jyxb.dto.req.TrailCourseTopReq;
import cn.mirevo.crm.jyxb.dto.resp.DistinctSearchResp;
import cn.mirevo.crm.jyxb.dto.resp.OrderPerformanceDetailDto;
import cn.mirevo.crm.jyxb.dto.resp.OrderStatisticsItem;
import cn.mirevo.crm.jyxb.dto.resp.OverviewResp;
import cn.mirevo.crm.jyxb.dto.resp.PersonReportResp;
import cn.mirevo.crm.jyxb.dto.resp.StageOverviewItem;
import cn.mirevo.crm.jyxb.dto.resp.TeamStatisticResp;
import cn.mirevo.crm.jyxb.dto.resp.TodoTaskResp;
import cn.mirevo.crm.jyxb.dto.resp.TopResp;
import cn.mirevo.crm.jyxb.dto.resp.TrailCourseTopResp;
import cn.mirevo.crm.jyxb.service.HomePageService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 首页：销售统计、业绩明细导出（其余功能暂未实现）
 */
@Service
public class HomePageServiceImpl implements HomePageService {
    private static final Logger log = LoggerFactory.getLogger(HomePageServiceImpl.class);

    /**
     * 导出业绩明细时每次查询的条数
     */
    private static final int EXPORT_PAGE_SIZE = 500;

    /**
     * Counts and reads the recharge rows behind orderStatistics.
     */
    @Resource
    private V3ParentAccountMapper v3ParentAccountMapper;

    /**
     * Resolves student search text (an exact mobile or name) to parent ids.
     */
    @Resource
    private UserParentBasicInfoMapper userParentBasicInfoMapper;

    /**
     * Resolves union names for ORG_REL_ACCOUNT details in the export.
     */
    @Resource
    private UserUnionMapper userUnionMapper;

    /**
     * Leads supply the parent ids bound to salespeople, and also the lead number and binding user
     * shown in the export.
     */
    @Resource
    private LeadsLibMapper leadsLibMapper;

    /**
     * Source of the paged performance detail rows for the export.
     */
    @Resource
    private OrderPerformanceDetailMapper orderPerformanceDetailMapper;

    /**
     * Looks up teacher names by scholarId for REL_ACCOUNT details.
     */
    @Resource
    private TeacherMapper teacherMapper;

    /**
     * Turns member numbers into ids, and turns ids into names and node ids.
     */
    @Resource
    private ScrmUserService scrmUserService;

    /**
     * Looks up department (node) names by id.
     */
    @Resource
    private NodeService nodeService;

    /**
     * Supplies the users that the export may cover besides the caller.
     */
    @Resource
    private UserRoleCommonService userRoleCommonService;

    @Override
    public OverviewResp overview(OverviewReq req) {
        throw new UnsupportedOperationException("暂不支持总览");
    }

    @Override
    public TodoTaskResp todoTask(TodoTaskReq req) {
        throw new UnsupportedOperationException("暂不支持待办任务");
    }

    @Override
    public List<StageOverviewItem> stageOverview(TodoTaskReq req) {
        throw new UnsupportedOperationException("暂不支持阶段总览");
    }

    /**
     * 销售统计：时间段内的每笔充值及其充值类型（见 RechargeType），金额为分
     */
    @Override
    public List<OrderStatisticsItem> orderStatistics(OrderStatisticsReq req) {
        log.info("orderStatistics req:{}", req);
        // A null request fails here with IllegalArgumentException, before validate is ever called
        // on it.
        Preconditions.checkArgument(req != null, "参数不能为空");
        // validate may throw, and it runs before any mapper call.
        req.validate();
        // If this is null, the count query is skipped and the list query carries no paging.
        PageDto pageDto = req.getPageDto();

        OrderStatisticQuery query = new OrderStatisticQuery();
        // Converts the date to whole epoch seconds by integer division, so 1500123456789 ms
        // becomes 1500123456 and the sub-second part is dropped. A null bound stays null.
        query.setStartTime(req.getTradeTimeStart() != null ? req.getTradeTimeStart().getTime() / 1000 : null);
        query.setEndTime(req.getTradeTimeEnd() != null ? req.getTradeTimeEnd().getTime() / 1000 : null);
        // Trims the order number, so " A1 " is sent as "A1" and a blank value as null.
        query.setTradeNo(StringUtils.trimToNull(req.getOrderNo()));
        // A null result means there is no parent filter. An empty set means filters were given but
        // matched nobody.
        Set<Long> parentIds = selectParentIds(req);
        if (parentIds != null) {
            // Nothing can match, so paging is set to zero and the mapper is not called at all.
            if (parentIds.isEmpty()) {
                if (pageDto != null) {
                    pageDto.setCount(0);
                    pageDto.setCurPageCount(0);
                }
                return Collections.emptyList();
            }
            query.setParentIds(parentIds);
        }

        if (pageDto != null) {
            // Counts first, so an empty result returns before the list query runs. A null count is
            // treated as 0.
            Integer count = v3ParentAccountMapper.countOrderStatistic(query);
            pageDto.setCount(count != null ? count : 0);
            if (count == null || count == 0) {
                pageDto.setCurPageCount(0);
                return Collections.emptyList();
            }
            // The PageDto is attached only after counting, so the count query runs without paging.
            query.setPageDto(pageDto);
        }
        List<OrderStatisticDto> records = v3ParentAccountMapper.queryOrderStatistic(query);
        if (pageDto != null) {
            // Records how many rows this page actually holds, for example 7 on a last page of size
            // 20.
            pageDto.setCurPageCount(records.size());
        }

        List<OrderStatisticsItem> items = new ArrayList<>(records.size());
        for (OrderStatisticDto record : records) {
            OrderStatisticsItem item = new OrderStatisticsItem();
            // The parent id is sent as a string, so 10086 becomes "10086"; null stays null.
            item.setUserId(record.getParentId() != null ? String.valueOf(record.getParentId()) : null);
            item.setChargeType(record.getChargeType());
            // Scales by 100 into fen, so 12.5 becomes 1250.0, and the value stays a Double.
            item.setAmount(record.getAmount() != null ? record.getAmount() * 100 : null);
            items.add(item);
        }
        return items;
    }

    /**
     * 按业绩归属人（成员编号，取其绑定线索的家长id）和学员（手机号或姓名）筛选的家长id；没有这些条件时为 null（不限）
     */
    private Set<Long> selectParentIds(OrderStatisticsReq req) {
        // Stays null unless a filter is present, and orderStatistics reads null as "no
        // restriction".
        Set<Long> parentIds = null;
        // belongTo holds member numbers, not ids, so they are turned into user ids first.
        if (CollectionUtils.isNotEmpty(req.getBelongTo())) {
            // Uses the merchant from BizTableContext when it is set, and otherwise the logged-in
            // user's merchant.
            Long bizId = BizTableContext.getBizId() != null ? BizTableContext.getBizId() : LoginUtils.getCurrentUserBizId();
            List<Long> userIds = scrmUserService.getIdsByNums(bizId, req.getBelongTo());
            // The set is created before the lookup, so unknown member numbers yield an empty set
            // and orderStatistics returns nothing rather than every row.
            parentIds = new HashSet<>();
            if (CollectionUtils.isNotEmpty(userIds)) {
                QueryWrapper<LeadsLib> leadsLibQueryWrapper = new QueryWrapper<>();
                // Selects only extValue, which is parsed below as a parent id, from leads of this
                // merchant that are bound to those users.
                leadsLibQueryWrapper.lambda().select(LeadsLib::getExtValue)
                        .eq(LeadsLib::getBizId, bizId)
                        .in(LeadsLib::getBindingUserId, userIds)
                        .isNotNull(LeadsLib::getExtValue);
                for (LeadsLib leadsLib : leadsLibMapper.selectList(leadsLibQueryWrapper)) {
                    // Skips non-numeric values. isDigits rejects signs and decimals, so "123" is
                    // kept while "-5" and "1.0" are not.
                    if (leadsLib != null && NumberUtils.isDigits(leadsLib.getExtValue())) {
                        parentIds.add(Long.parseLong(leadsLib.getExtValue()));
                    }
                }
            }
        }
        // The trimmed text is compared for exact equality with mobile or name, not as a substring.
        String query = StringUtils.trimToNull(req.getQuery());
        if (query != null) {
            QueryWrapper<UserParentBasicInfo> userParentBasicInfoQueryWrapper = new QueryWrapper<>();
            userParentBasicInfoQueryWrapper.lambda().select(UserParentBasicInfo::getId)
                    .and(w -> w.eq(UserParentBasicInfo::getMobile, query).or().eq(UserParentBasicInfo::getName, query));
            Set<Long> students = userParentBasicInfoMapper.selectList(userParentBasicInfoQueryWrapper).stream()
                    .map(UserParentBasicInfo::getId).filter(Objects::nonNull).collect(Collectors.toSet());
            // When both filters are given, the result is their intersection: for example {1,2,3}
            // kept against {2,4} leaves {2}.
            if (parentIds == null) {
                parentIds = students;
            } else {
                parentIds.retainAll(students);
            }
        }
        return parentIds;
    }

    /**
     * Throws UnsupportedOperationException on every call.
     */
    @Override
    public void orderStatisticsExport(OrderStatisticsReq req, HttpServletResponse response) {
        throw new UnsupportedOperationException("暂不支持销售统计导出");
    }

    /**
     * Throws on every call; performance details can only be read through the export below.
     */
    @Override
    public List<OrderPerformanceDetailDto> orderPerformanceDetail(OrderPerformanceDetailReq req) {
        throw new UnsupportedOperationException("暂不支持业绩明细查询");
    }

    /**
     * 导出业绩明细：当前用户及其管辖成员名下、业绩归属时间在所给时间段内的业绩明细
     */
    @Override
    public List<OrderPerformanceDetailDto> exportOrderPerformanceDetail(OrderPerformanceDetailReq req, CurrentUserInfo currentUserInfo) {
        // Checked before the log line, because that line reads the user id.
        Preconditions.checkArgument(currentUserInfo != null, "用户未登录");
        log.info("exportOrderPerformanceDetail req:{}, operatorId:{}", req, currentUserInfo.getId());
        Preconditions.checkArgument(req != null, "参数不能为空");
        // Checked only when both ends are given. Equal times also fail, because before is strict.
        if (req.getTradeTimeStart() != null && req.getTradeTimeEnd() != null) {
            Preconditions.checkArgument(req.getTradeTimeStart().before(req.getTradeTimeEnd()), "tradeTimeStart 需要早于 tradeTimeEnd");
        }

        // The scope is the caller plus the users they manage. The set keeps the caller only once
        // even if they appear among the managed users.
        Set<Long> userIds = new HashSet<>();
        Set<Long> manageUserIds = userRoleCommonService.getCurrentUserManageUserIdsExcludeDeleted(currentUserInfo);
        if (CollectionUtils.isNotEmpty(manageUserIds)) {
            userIds.addAll(manageUserIds);
        }
        if (currentUserInfo.getId() != null) {
            userIds.add(currentUserInfo.getId());
        }
        // With no owner ids there is nothing to read, so the mapper is never called with an empty
        // id list.
        if (userIds.isEmpty()) {
            return Collections.emptyList();
        }

        PerformanceListQuery query = new PerformanceListQuery();
        query.setUserIds(userIds);
        query.setStartTime(req.getTradeTimeStart());
        query.setEndTime(req.getTradeTimeEnd());
        // One PageDto is reused and its pageNum is advanced on each round, so query always carries
        // the current page.
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(EXPORT_PAGE_SIZE);
        query.setPageDto(pageDto);

        List<OrderPerformanceDetailDto> result = new ArrayList<>();
        // Reads page after page until a page is empty or shorter than 500 rows. For example, 1203
        // rows take pages of 500, 500 and 203 and stop without a fourth read, while exactly 1000
        // rows need a third, empty read.
        while (true) {
            List<OrderPerformanceDetail> details = orderPerformanceDetailMapper.queryList(query);
            if (CollectionUtils.isEmpty(details)) {
                break;
            }
            // Each page is enriched on its own, so the name lookups run once per page of at most
            // 500 rows.
            result.addAll(buildOrderPerformanceDetailDtos(currentUserInfo.getBizId(), details));
            if (details.size() < EXPORT_PAGE_SIZE) {
                break;
            }
            pageDto.setPageNum(pageDto.getPageNum() + 1);
        }
        log.info("exportOrderPerformanceDetail operatorId:{}, size:{}", currentUserInfo.getId(), result.size());
        return result;
    }

    /**
     * Turns one page of details into DTOs. Leads, users, nodes, teachers and unions are each
     * fetched in one batch for the whole page and then joined in memory. Null or non-positive ids
     * are kept out of the lookups, so those details simply get no name.
     */
    private List<OrderPerformanceDetailDto> buildOrderPerformanceDetailDtos(Long bizId, List<OrderPerformanceDetail> details) {
        // 线索编号和绑定人
        Set<Long> leadsIds = details.stream().map(OrderPerformanceDetail::getLeadsId)
                .filter(id -> id != null && id > 0).collect(Collectors.toSet());
        // Keyed by lead id. A detail whose lead is not found gets no lead number and no binding
        // user name.
        Map<Long, LeadsLib> leadsMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(leadsIds)) {
            QueryWrapper<LeadsLib> leadsLibQueryWrapper = new QueryWrapper<>();
            leadsLibQueryWrapper.lambda().select(LeadsLib::getId, LeadsLib::getNum, LeadsLib::getBindingUserId)
                    .in(LeadsLib::getId, leadsIds);
            leadsLibMapper.selectList(leadsLibQueryWrapper).forEach(leadsLib -> leadsMap.put(leadsLib.getId(), leadsLib));
        }

        // 业绩归属人、绑定人的名称和部门
        Set<Long> userIds = new HashSet<>();
        // Belong users and lead binding users share a single user lookup.
        details.forEach(detail -> userIds.add(detail.getBelongUserId()));
        leadsMap.values().forEach(leadsLib -> userIds.add(leadsLib.getBindingUserId()));
        // Drops null and non-positive ids after collecting, so one filter covers both sources.
        userIds.removeIf(id -> id == null || id <= 0);
        Map<Long, UserSimpleInfo> userMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(userIds)) {
            List<UserSimpleInfo> users = scrmUserService.getUserInfoByIds(userIds);
            // A null result from the user service leaves every user name empty instead of failing.
            if (users != null) {
                users.forEach(user -> userMap.put(user.getId(), user));
            }
        }
        // Departments are looked up only for belong users, because only their department is shown.
        Set<Long> nodeIds = details.stream().map(OrderPerformanceDetail::getBelongUserId)
                .map(userMap::get).filter(Objects::nonNull).map(UserSimpleInfo::getNodeId)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        // Skips the node service when there are no node ids, and uses an immutable empty map
        // instead.
        Map<Long, String> nodeNameMap = CollectionUtils.isEmpty(nodeIds) ? Collections.emptyMap() : nodeService.getNameByIds(bizId, nodeIds);

        // 专属账户的老师 / 机构名称
        Set<Long> scholarIds = new HashSet<>();
        Set<Integer> unionIds = new HashSet<>();
        // teacherId means different things depending on the account type. It is a scholarId for
        // REL_ACCOUNT and a union id for ORG_REL_ACCOUNT, and any other account type gets no name.
        for (OrderPerformanceDetail detail : details) {
            if (detail.getTeacherId() == null || detail.getTeacherId() <= 0) {
                continue;
            }
            if (JyxbAccountType.REL_ACCOUNT.getType().equals(detail.getAccountType())) {
                scholarIds.add(detail.getTeacherId());
            } else if (JyxbAccountType.ORG_REL_ACCOUNT.getType().equals(detail.getAccountType())) {
                // Union ids are Integer keys, so the Long id is converted with intValue.
                unionIds.add(detail.getTeacherId().intValue());
            }
        }
        Map<Long, String> teacherNameMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(scholarIds)) {
            QueryWrapper<Teacher> teacherQueryWrapper = new QueryWrapper<>();
            teacherQueryWrapper.lambda().select(Teacher::getScholarId, Teacher::getName, Teacher::getNickName)
                    .in(Teacher::getScholarId, scholarIds);
            for (Teacher teacher : teacherMapper.selectList(teacherQueryWrapper)) {
                // Falls back to the nick name when the name is blank.
                String name = StringUtils.isNotBlank(teacher.getName()) ? teacher.getName() : teacher.getNickName();
                // When several teachers share a scholarId, putIfAbsent keeps the first one
                // returned.
                teacherNameMap.putIfAbsent(teacher.getScholarId(), name);
            }
        }
        Map<Integer, String> unionNameMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(unionIds)) {
            // Only unions that are found get an entry, so a missing id yields no name.
            userUnionMapper.selectBatchIds(unionIds).forEach(union -> unionNameMap.put(union.getId(), union.getUnionName()));
        }

        List<OrderPerformanceDetailDto> dtos = new ArrayList<>(details.size());
        for (OrderPerformanceDetail detail : details) {
            OrderPerformanceDetailDto dto = new OrderPerformanceDetailDto();
            dto.setId(detail.getId());
            dto.setTradeTime(detail.getTradeTime());
            dto.setPerformanceType(detail.getPerformanceType());
            // The entity's isValid value is exposed as valid.
            dto.setValid(detail.getIsValid());
            // The DTO's order number is taken from the detail's tradeNo.
            dto.setOrderNo(detail.getTradeNo());
            dto.setTradeType(detail.getTradeType());
            dto.setRemark(detail.getRemark());
            dto.setStatus(detail.getStatus());
            dto.setChargeType(detail.getChargeType());
            dto.setNickName(detail.getNickName());
            dto.setMobile(detail.getMobile());
            dto.setRegisterChannel(detail.getRegisterChannel());
            dto.setRegisterTime(detail.getRegisterTime());
            dto.setPerformanceAmount(detail.getPerformanceAmount());
            dto.setChangeAmount(detail.getChangeAmount());
            dto.setAccountType(detail.getAccountType());
            dto.setRealPerformanceAmount(detail.getRealPerformanceAmount());
            dto.setBelongUserId(detail.getBelongUserId());
            // Picks the name from the map that matches the account type, using the same split of
            // teacherId as the collection loop above.
            if (detail.getTeacherId() != null) {
                if (JyxbAccountType.REL_ACCOUNT.getType().equals(detail.getAccountType())) {
                    dto.setTeacherName(teacherNameMap.get(detail.getTeacherId()));
                } else if (JyxbAccountType.ORG_REL_ACCOUNT.getType().equals(detail.getAccountType())) {
                    dto.setTeacherName(unionNameMap.get(detail.getTeacherId().intValue()));
                }
            }
            // A null leadsId finds nothing in the map, so no lead fields are set.
            LeadsLib leadsLib = leadsMap.get(detail.getLeadsId());
            if (leadsLib != null) {
                dto.setLeadsNum(leadsLib.getNum());
                UserSimpleInfo bindingUser = userMap.get(leadsLib.getBindingUserId());
                if (bindingUser != null) {
                    dto.setBindingUserName(bindingUser.getName());
                }
            }
            // The department name is resolved through the belong user's node id, so it stays empty
            // when the user is unknown.
            UserSimpleInfo belongUser = userMap.get(detail.getBelongUserId());
            if (belongUser != null) {
                dto.setBelongUserName(belongUser.getName());
                dto.setBelongDeptName(nodeNameMap.get(belongUser.getNodeId()));
            }
            dtos.add(dto);
        }
        return dtos;
    }

    /**
     * Throws UnsupportedOperationException on every call, as does each method after it.
     */
    @Override
    public PersonReportResp personReport(PersonReportReq req) {
        throw new UnsupportedOperationException("暂不支持人效报表");
    }

    @Override
    public List<TeamStatisticResp> teamStatistics(TeamStatisticReq req) {
        throw new UnsupportedOperationException("暂不支持团队统计");
    }

    @Override
    public void teamStatisticExport(TeamStatisticReq req, HttpServletResponse response) {
        throw new UnsupportedOperationException("暂不支持团队统计导出");
    }

    @Override
    public List<TopResp> top(TopReq req) {
        throw new UnsupportedOperationException("暂不支持排行榜");
    }

    @Override
    public List<DistinctSearchResp> distinctSearch(DistinctSearchReq req) {
        throw new UnsupportedOperationException("暂不支持去重搜索");
    }

    @Override
    public List<TrailCourseTopResp> trailCourseTop(TrailCourseTopReq req) {
        throw new UnsupportedOperationException("暂不支持试听课排行榜");
    }
}
