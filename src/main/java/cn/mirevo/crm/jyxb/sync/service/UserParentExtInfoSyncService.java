package cn.mirevo.crm.jyxb.sync.service;

import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;

/**
 * Sync service for parent extended info from binlog records.
 */
public interface UserParentExtInfoSyncService {

    /**
     * 家长扩展信息同步
     *
     * @param bizId    业务线
     * @param corpId   企业id
     * @param userData 家长扩展信息
     */
    void sync(Long bizId, String corpId, CanalKafkaData userData);

}
