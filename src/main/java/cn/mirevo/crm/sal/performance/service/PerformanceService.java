package cn.mirevo.crm.sal.performance.service;

import cn.mirevo.crm.sal.performance.dto.PerformanceDto;
import cn.mirevo.crm.sal.performance.dto.req.ModBelongUserReqDto;
import cn.mirevo.crm.sal.performance.dto.req.PerformanceAddReqDto;
import cn.mirevo.crm.sal.performance.dto.req.PerformanceExportReq;
import cn.mirevo.crm.sal.performance.dto.req.PerformanceReqDto;
import cn.mirevo.crm.sal.performance.dto.resp.DeptDimensionListRespDto;
import cn.mirevo.crm.sal.performance.dto.resp.PerformanceDetailRespDto;
import cn.mirevo.crm.sal.performance.dto.resp.PerformanceSetUserRespDto;
import cn.mirevo.crm.sal.performance.dto.resp.UserDimensionListRespDto;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 业绩管理
 */
public interface PerformanceService {
    /**
     * 查看业绩配置详情
     * @param req 请求参数
     * @return 业绩详情
     */
    PerformanceDetailRespDto detail(PerformanceReqDto req);

    /**
     * 查看业绩配置员工列表
     * @param req 请求参数
     * @return 配置员工列表
     */
    List<PerformanceSetUserRespDto> setList(PerformanceReqDto req);

    /**
     * 保存业绩配置
     */
    void setAdd(PerformanceAddReqDto req);

    /**
     * 查看员工业绩维度分布
     */
    List<UserDimensionListRespDto> userDimensionList(PerformanceReqDto req);

    /**
     * 查看部门业绩维度分布
     */
    List<DeptDimensionListRespDto> deptDimensionList(PerformanceReqDto req);

    /**
     * 维度统计查看
     */
    PerformanceDetailRespDto deptDimensionStatistic(PerformanceReqDto req);

    /**
     * 业绩--人员统计表导出
     */
    void reportExport(PerformanceExportReq reportExportDTO, HttpServletResponse response);

    /**
     * 处理用户业绩
     */
    void handlePerformance(List<PerformanceDto> performanceList);

    /**
     * 修改业绩归属人
     * @param req 请求
     */
    void modBelongUser(ModBelongUserReqDto req);
}
