package cn.mirevo.crm.jyxb.sync.service;

import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;

/**
 * <p>
 * 同步教师信息分发记录
 * </p>
 */
public interface TTeacherDistributionSyncService {

    /**
     * 同步任务
     *
     * @param bizId          业务线id
     * @param corpId         教研企业id
     * @param canalKafkaData canal数据
     */
    void sync(Long bizId, String corpId, CanalKafkaData canalKafkaData);

}
