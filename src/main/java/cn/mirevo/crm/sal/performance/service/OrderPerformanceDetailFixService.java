/*
 * Declares repair jobs that rebuild performance details from each source record type, mostly over
 * a settlement date window, plus lookups by trade number and a personal-performance repair that
 * carries its progress in the request.
 */
package cn.mirevo.crm.sal.performance.service;

import cn.mirevo.crm.sal.performance.dto.req.RepairPersonalPerformanceReq;

import java.util.Collection;
import java.util.Date;

public interface OrderPerformanceDetailFixService {

    /**
     * 按账户消费明细修复业绩
     *
     * @param startDate 结账开始时间
     * @param endDate 结账结束时间
     */
    void fixByV3ParentAccount(Date startDate, Date endDate);

    /**
     * 补充赠送手续费
     */
    void fixGiftValid(Date startDate, Date endDate);

    /**
     * 对现有业绩数据和业绩账户数据对账
     *
     * @param forCron   true代表给后台定时对账使用
     */
    void fixV3OnlineCourse(Date startDate, Date endDate, boolean forCron);


    /**
     * 按直播课听课记录修复业绩
     */
    void fixLessonListenRecord(Date startDate, Date endDate);

    /**
     * 按听课卡记录修复业绩
     */
    void fixCourseListenCard(Date startDate, Date endDate);

    /**
     * 按学生提现记录修复业绩
     *
     * @param forCron  true代表给后台定时对账使用
     */
    void fixTWithDrawRecord(Date startDate, Date endDate, boolean forCron);

    /**
     * Targets only the given trade numbers instead of a date window; the forCron switch of the
     * range variant is absent here.
     */
    void fixTWithDrawRecordByTradeNo(Collection<String> tradeNos);

    /**
     * 按订单退款修复业绩
     */
    void fixRefundOrder(Date startDate, Date endDate);

    /**
     * 修复个人业绩, repairReq保存的是修复进度数据
     */
    void fixPersonalPerformance(RepairPersonalPerformanceReq repairReq);

    /**
     * Single-record variant keyed by the string passed as accountNo.
     */
    void fixV3ParentAccountByTradeNo(String accountNo);

}
