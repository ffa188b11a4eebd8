package cn.mirevo.crm.dal.leads.dto;

import lombok.Data;

/**
 * 预约回访统计项
 */
@Data
public class FollowAppointmentStatisticItem {

    /**
     * 日期 yyyy-MM-dd
     */
    private String date;

    /**
     * 预约数
     */
    private Integer count;
}
