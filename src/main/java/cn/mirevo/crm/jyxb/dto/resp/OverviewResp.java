/*
 * Holds aggregated overview statistics for a response. It covers calls, trial and lesson
 * attendance, and teacher scheduling, plus charge and refund figures for the whole, the channel,
 * the channel teacher and third-party flows, along with an estimated live-lesson consumption
 * amount. Counts are Integer and amounts are Long. Every field is initialised to zero, so any
 * metric that is never set still reads as 0 instead of null.
 */
package cn.mirevo.crm.jyxb.dto.resp;

import lombok.Data;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString, and the no-argument
 * constructor runs the zero initialisers. The fields are wrapper types, so a setter can still
 * store null, and callers reading a value should not assume it is non-null.
 */
@Data
public class OverviewResp {

    /**
     * 拨打次数 原数据是数量
     */
    private Integer callCount = 0;

    /**
     * 通话时长 原数据是分钟m
     */
    private Integer callMinutes = 0;

    /**
     * 试听人次
     */
    private Integer trialCount = 0;
    /**
     * 试听人数
     */
    private Integer trialStuCount = 0;
    /**
     * 课程人次
     */
    private Integer lessonCount = 0;
    /**
     * 课程人数
     */
    private Integer lessonStuCount = 0;
    /**
     * 排课老师数
     */
    private Integer arrangeTeacherCount = 0;

    /**
     * 首充人数
     */
    private Integer commonFirstChargeCount = 0;
    /**
     * 首充金额
     */
    private Long commonFirstChargeAmount = 0L;

    /**
     * 整体充值人次(含首充)
     */
    private Integer commonChargeCount = 0;
    /**
     * 整体充值金额(含首充)
     */
    private Long commonChargeAmount = 0L;

    /**
     * 整体充值人次(不含首充)
     */
    private Integer commonOtherChargeCount = 0;
    /**
     * 整体充值金额(不含首充)
     */
    private Long commonOtherChargeAmount = 0L;
    

    /**
     * 整体退费人次
     */
    private Integer commonRefundCount = 0;
    /**
     * 整体退费金额
     */
    private Long commonRefundAmount = 0L;

    /**
     * 渠道首充人数
     */
    private Integer channelFirstChargeCount = 0;
    /**
     * 渠道首充金额
     */
    private Long channelFirstChargeAmount = 0L;

    /**
     * 渠道充值人次（含首充）
     */
    private Integer channelChargeCount = 0;
    /**
     * 渠道充值金额（含首充）
     */
    private Long channelChargeAmount = 0L;

    /**
     * 渠道充值人次（不含首充）
     */
    private Integer channelOtherChargeCount = 0;
    /**
     * 渠道充值金额（不含首充）
     */
    private Long channelOtherChargeAmount = 0L;
    /**
     * 渠道退费人次
     */
    private Integer channelRefundCount = 0;
    /**
     * 渠道退费金额
     */
    private Long channelRefundAmount = 0L;


    /**
     * 渠道教师首充人数
     */
    private Integer teacherChannelFirstChargeCount = 0;
    /**
     * 渠道教师首充金额
     */
    private Long teacherChannelFirstChargeAmount = 0L;
    /**
     * 渠道教师退费人次
     */
    private Integer teacherChannelRefundCount = 0;
    /**
     * 渠道教师退费金额
     */
    private Long teacherChannelRefundAmount = 0L;
    /**
     * 三方流水人数
     */
    private Integer thirdCount = 0;
    /**
     * 三方流水金额
     */
    private Long thirdAmount = 0L;
    /**
     * 直播课消耗推算金额
     */
    private Long consumAmount = 0L;
}
