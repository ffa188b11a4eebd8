/*
 * Declares the home-page reporting operations, grouped by section comments into overview,
 * performance statistics, per-person efficiency and trial-lesson ranking. Ten of the thirteen
 * operations take a single request object and return a response or a list of response items. The
 * two void export methods take an HttpServletResponse instead of returning data.
 */
package cn.mirevo.crm.jyxb.service;

import cn.mirevo.crm.dal.statistics.dto.OrderStatisticsReq;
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

import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

public interface HomePageService {

    // ==================================================== start 总览 ========================================================

    /**
     * 总览
     */
    OverviewResp overview(OverviewReq req);

    /**
     * 待办任务
     */
    TodoTaskResp todoTask(TodoTaskReq req);

    /**
     * 阶段总览
     */
    List<StageOverviewItem> stageOverview(TodoTaskReq req);

    // ==================================================== end 总览 ========================================================


    // ==================================================== start 业绩统计 ==========================================================

    /**
     * 销售统计
     */
    List<OrderStatisticsItem> orderStatistics(OrderStatisticsReq req);

    /**
     * 销售统计导出
     */
    void orderStatisticsExport(OrderStatisticsReq req, HttpServletResponse response);


    /**
     * 业绩明细
     */
    List<OrderPerformanceDetailDto> orderPerformanceDetail(OrderPerformanceDetailReq req);

    /**
     * 导出业绩明细
     */
    List<OrderPerformanceDetailDto> exportOrderPerformanceDetail(OrderPerformanceDetailReq req, CurrentUserInfo currentUserInfo);

    // ==================================================== end 业绩统计 ============================================================


    // ==================================================== start 人效报表 ===========================================================

    /**
     * 人效报表
     */
    PersonReportResp personReport(PersonReportReq req);

    /**
     * 团队统计
     */
    List<TeamStatisticResp> teamStatistics(TeamStatisticReq req);

    /**
     * 团队统计导出
     */
    void teamStatisticExport(TeamStatisticReq req, HttpServletResponse response);


    /**
     * 排行榜
     */
    List<TopResp> top(TopReq req);
    // ==================================================== end 人效报表 ========================================================


    // ==================================================== start 试听课排行榜 ========================================================

    /**
     * 去重搜索
     */
    List<DistinctSearchResp> distinctSearch(DistinctSearchReq req);

    /**
     * 试听课排行榜
     */
    List<TrailCourseTopResp> trailCourseTop(TrailCourseTopReq req);

    // ==================================================== end 试听课排行榜 ========================================================
}
