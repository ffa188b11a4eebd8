/*
 * Declares syncing one canal binlog record of parent basic info.
 */
package cn.mirevo.crm.jyxb.sync.service;

import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;

public interface UserParentBasicInfoSyncService {

    void sync(Long bizId, String corpId, CanalKafkaData canalKafkaData);

}
