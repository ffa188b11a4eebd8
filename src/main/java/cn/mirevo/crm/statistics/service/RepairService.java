package cn.mirevo.crm.statistics.service;

import java.util.Date;
import java.util.List;

/**
 * 处理StatisticService服务中的数据
 *
 */
public interface RepairService {


    /**
     * 从头开始重新创建数据，非线上请勿调用
     * @param isClear
     * @param isCall
     * @param isOrder
     * @param isQaInfo
     * @param isCharge
     * @param isLessonCount
     * @param isImportFile
     * @param isInStoreFile
     * @param isCallDemand
     * @param isLeadsStatus
     * @param isLeadsIds
     * @param isRefund
     * @param isMockData
     */
    public void repairAllLeadsExtInfoAmount(boolean isClear, boolean isCall, boolean isOrder, boolean isQaInfo, boolean isCharge, boolean isLessonCount, boolean isImportFile, boolean isInStoreFile, boolean isCallDemand, boolean isLeadsStatus, boolean isLeadsIds, boolean isRefund, boolean isMockData);

    /**
     * 修复线索的父子ID
     */
    public void repairFixParentIdsExtInfo(List<Long> addStudentLeadsLibIds, boolean isAddStudent, boolean isLessonCount, boolean isQaInfo, boolean isRepairParentIds, boolean isRemainAmount, boolean isOrderIds, boolean isCallDemand, boolean isTransfer, boolean isLeadsStatus);

    /**
     * 修复用户，老师统计信息
     *
     * @param isCall2
     * @param isImportFile2
     */
    public void repairUserStatistic(Date start, Date end, boolean isClear, boolean isCall2, boolean isImportFile2);

    /**
     * Takes no lead IDs, unlike manualRepairLeadsLibRefundingStage, so the leads it touches are
     * chosen inside the implementation. To limit the scope, call the manual variant with an
     * explicit list instead.
     */
    void repairLeadsLibRefundingStage();

    /**
     * 手工刷一下退款中状态
     * @param leadsIdList
     */
    void manualRepairLeadsLibRefundingStage(List<Long> leadsIdList);

    /**
     * 手工刷一下退款状态不同步的情况
     */
    void manualRepairRefundStatusNotMatch();

    /**
     * 修复跟进关键字
     */
    void fixLeadsLibKeywords();

    /**
     * 修复跟进关键字，根据渠道刷数据
     */
    void fixLeadsLibKeywordsByChannelName(String channelName);
}
