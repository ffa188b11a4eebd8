/*
 * Routes each canal binlog record by its operation type to insert, update or delete handlers;
 * subclasses must supply insert and update, while delete does nothing unless overridden.
 */
package cn.mirevo.crm.jyxb.sync.service.impl;

import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按binlog操作类型分发到insert/update/delete处理
 */
public abstract class AbstractSyncBinlogService {

    private static final Logger log = LoggerFactory.getLogger(AbstractSyncBinlogService.class);

    public void sync(Long bizId, String corpId, CanalKafkaData canalKafkaData) {
        log.info("sync jyxb binlog, type:{}, table:{}",
                canalKafkaData.getType(), canalKafkaData.getTable());
        // Upper-casing makes matching case-insensitive, so "insert" and "INSERT" both reach
        // insert; a null type raises NullPointerException here.
        String sqlType = canalKafkaData.getType().toUpperCase();
        switch (sqlType) {
            case "INSERT":
                insert(bizId, corpId, canalKafkaData);
                break;
            case "UPDATE":
                update(bizId, corpId, canalKafkaData);
                break;
            case "DELETE":
                delete(bizId, corpId, canalKafkaData);
                break;
            // Any other type is silently ignored.
            default:
        }
    }

    /**
     * Default no-op, so DELETE records are dropped unless a subclass overrides it.
     */
    public void delete(Long bizId, String corpId, CanalKafkaData canalKafkaData) {
        // 暂不处理
    }

    public abstract void insert(Long bizId, String corpId, CanalKafkaData canalKafkaData);

    public abstract void update(Long bizId, String corpId, CanalKafkaData canalKafkaData);
}
