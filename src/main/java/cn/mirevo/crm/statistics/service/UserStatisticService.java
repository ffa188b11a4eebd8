package cn.mirevo.crm.statistics.service;

import cn.mirevo.crm.common.dto.call.CallRecord;
import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;
import cn.mirevo.crm.dal.statistics.entity.UserStatistic;

import java.util.Collection;

/**
 * <p>
 * 用户统计信息 服务类
 * </p>
 *
 */
public interface UserStatisticService {


    /**
     * 更新通话记录
     *
     * @param callRecord
     */
    void handleCallRecord(CallRecord callRecord);

    /**
     * 处理课时记录
     * @param companyId
     * @param canalKafkaData
     */
    void handleLesson(Long companyId, CanalKafkaData canalKafkaData);

    /**
     * 处理订单记录
     *
     * @param companyId
     * @param canalKafkaData
     */
    void handleCharge(Long companyId,CanalKafkaData canalKafkaData);

    /**
     * 处理退款记录
     * @param companyId
     * @param canalKafkaData
     */
    void handleRefund(Long companyId,CanalKafkaData canalKafkaData);

    /**
     * 根据主键更新
     *
     * @param update
     */
    void updateById(UserStatistic update);

    /**
     * 更新标记为需要更新的数据
     */
    void freshNeedUpdate();

    /**
     * 更新课时统计
     */
    void freshLessonStatistic();


    /**
     * Accepts any Collection, which need not be ordered or free of duplicates, so callers should
     * not rely on the order rows are written or on each entry being distinct.
     */
    void insertOrUpdate(Collection<UserStatistic> list);
}
