/** Stand-in for the maker's SCRM Kafka message envelope (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.dto;

import lombok.Data;

/**
 * 通用 Kafka 消息：来源系统、类型、商户，data 为业务数据的 JSON
 */
@Data
public class CommonKafkaMsg {

    /** 来源系统 */
    private String sys;

    /** 消息类型 */
    private String type;

    private Long bizId;

    private String corpId;

    /** 消息唯一标识 */
    private String key;

    /** 业务数据（JSON） */
    private String data;
}
