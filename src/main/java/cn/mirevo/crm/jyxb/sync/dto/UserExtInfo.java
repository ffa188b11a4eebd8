/*
 * Holds one user's extension statistics as read from JSON by Jackson, with Lombok generating
 * accessors, equality and string output. Each @JsonAlias lets a snake_case key such as parent_id
 * fill the camelCase field, while the camelCase name is still accepted; when written back out,
 * Jackson uses the camelCase names.
 */
package cn.mirevo.crm.jyxb.sync.dto;

import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Generated equals and hashCode compare every field, nulls included, and setters make the object
 * mutable, so changing a field after adding it to a hash set changes its hash.
 */
@Setter
@Getter
@EqualsAndHashCode
@ToString
public class UserExtInfo {
    /**
     * Without an alias, this is filled only from the key "id".
     */
    private Long id;

    /**
     * 父级ID
     */
    @JsonAlias("parent_id")
    private Long parentId;

    /**
     * 等级
     */
    private Integer level;

    /**
     * 邀请客户数
     */
    @JsonAlias("invite_stu_num")
    private Integer inviteStuNum;

    /**
     * 邀请老师数
     */
    @JsonAlias("invite_tea_num")
    private Integer inviteTeaNum;

    /**
     * 累计粉豆
     */
    @JsonAlias("accumulate_point")
    private Integer accumulatePoint;

    /**
     * 可用粉豆余额
     */
    @JsonAlias("avail_point")
    private Integer availPoint;

    /**
     * 在途线上课程时长
     */
    @JsonAlias("online_course_time")
    private Integer onlineCourseTime;

    @JsonAlias("series_course_time")
    private Integer seriesCourseTime;

    /**
     * 在途课程时长
     */
    @JsonAlias("course_time")
    private Integer courseTime;

    /**
     * 同事人数
     */
    @JsonAlias("fellow_num")
    private Integer fellowNum;

    /**
     * pc端在教老师数量/店员数量
     */
    @JsonAlias("teacher_num")
    private Integer teacherNum;

    /**
     * 教材发放讲师人数
     */
    @JsonAlias("speak_num")
    private Integer speakNum;

    /**
     * 送花人数
     */
    @JsonAlias("flower_send_num")
    private Integer flowerSendNum;

    /**
     * 收花人数
     */
    @JsonAlias("flower_get_num")
    private Integer flowerGetNum;

    /**
     * The creation and modification stamps are Long, while recharge_first_time and the last_gmt_*
     * fields are Integer.
     */
    @JsonAlias("gmt_create")
    private Long gmtCreate;

    @JsonAlias("gmt_modify")
    private Long gmtModify;
    /**
     * 首次充值次数
     */
    @JsonAlias("recharge_cnt_adjust1")
    private Integer rechargeCntAdjust1;
    /**
     * 首次充值订单
     */
    @JsonAlias("recharge_first_tradeno")
    private Long rechargeFirstTradeno;
    /**
     * 首次充值金额
     */
    @JsonAlias("recharge_first_amount")
    private Long rechargeFirstAmount;
    /**
     * 首次充值时间
     */
    @JsonAlias("recharge_first_time")
    private Integer rechargeFirstTime;
    /**
     * 累计订单数,包括取消状态
     */
    @JsonAlias("recharge_total_cnt")
    private Integer rechargeTotalCnt;
    /**
     * 累计充值金额,包括取消状态
     */
    @JsonAlias("recharge_total_amount")
    private Integer rechargeTotalAmount;
    @JsonAlias("seven_consume_amount")
    private Long sevenConsumeAmount;
    /**
     * Balance has no alias because its JSON key matches the field name.
     */
    private Long balance;

    /**
     * 7日消课时长
     */
    @JsonAlias("seven_days_time")
    private Integer sevenDaysTime;

    /**
     * 科目
     */
    private String subjects;

    @JsonAlias("seven_time")
    private Long sevenTime;

    @JsonAlias("consume_amount")
    private Long consumeAmount;

    @JsonAlias("public_course_time")
    private Integer publicCourseTime;

    @JsonAlias("live_course_time")
    private Integer liveCourseTime;

    @JsonAlias("trial_listen_cnt")
    private Integer trialListenCnt;

    /**
     * An incoming number outside the Integer range makes Jackson's binding of this field fail
     * instead of truncating it.
     */
    @JsonAlias("last_gmt_trial")
    private Integer lastGmtTrial;

    @JsonAlias("demand_cnt")
    private Integer demandCnt;

    @JsonAlias("last_gmt_demand")
    private Integer lastGmtDemand;

    @JsonAlias("last_gmt_voice_answer")
    private Integer lastGmtVoiceAnswer;

    @JsonAlias("tea_fans_amount")
    private Integer teaFansAmount;

    /**
     * Like every count here, this is a boxed Integer, so a key missing from the JSON leaves null,
     * not zero.
     */
    @JsonAlias("stu_fans_amount")
    private Integer stuFansAmount;

}
