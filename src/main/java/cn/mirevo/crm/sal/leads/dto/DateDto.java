/*
 * Holds a business id, corp id and time range, with Lombok-generated accessors.
 */
package cn.mirevo.crm.sal.leads.dto;

import lombok.Data;

import java.util.Date;

/**
 * 按时间段修复数据的参数
 */
@Data
public class DateDto {

    private Long bizId;

    private String corpId;

    private Date startTime;

    private Date endTime;
}
