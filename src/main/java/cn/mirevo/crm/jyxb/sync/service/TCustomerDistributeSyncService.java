package cn.mirevo.crm.jyxb.sync.service;

import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;

/**
 * t_customer_distribute表binlog同步服务
 */
public interface TCustomerDistributeSyncService {

    /**
     * 处理同步任务
     *
     * @param bizId          业务线
     * @param corpId         企业id
     * @param canalKafkaData canal数据
     */
    void sync(Long bizId, String corpId, CanalKafkaData canalKafkaData);

    /**
     * 修正关键词
     *
     * @param keywords 关键词，可能是加密的手机号
     * @param corpId   企业id
     * @param bizId    业务线id
     * @return 明文手机号
     */
    String fixKeywords(String keywords, String corpId, Long bizId);
}
