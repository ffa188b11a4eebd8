/*
 * Maps one row of the user_parent_ext_info table to a plain MyBatis-Plus data object keyed by id
 * and linked to a parent by parentId. It has no behaviour of its own: Lombok supplies the
 * accessors, equality, builder and constructors, and every field is a boxed type, so an unset
 * column stays null rather than zero.
 */
package cn.mirevo.crm.dal.jyxb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import javax.persistence.Column;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
@TableName("user_parent_ext_info")
public class UserParentExtInfo {
    /**
     * IdType.AUTO leaves the key to the database's auto-increment, so id stays null on a new
     * object until an insert fills it back.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @Column(name = "parent_id")
    private Long parentId;

    private Integer level;

    @Column(name = "invite_stu_num")
    private Integer inviteStuNum;

    @Column(name = "invite_tea_num")
    private Integer inviteTeaNum;

    @Column(name = "accumulate_point")
    private Integer accumulatePoint;

    @Column(name = "avail_point")
    private Integer availPoint;

    @Column(name = "online_course_time")
    private Integer onlineCourseTime;

    @Column(name = "series_course_time")
    private Integer seriesCourseTime;

    @Column(name = "course_time")
    private Integer courseTime;

    @Column(name = "fellow_num")
    private Integer fellowNum;

    @Column(name = "teacher_num")
    private Integer teacherNum;

    @Column(name = "speak_num")
    private Integer speakNum;

    @Column(name = "flower_send_num")
    private Integer flowerSendNum;

    @Column(name = "flower_get_num")
    private Integer flowerGetNum;

    @Column(name = "gmt_create")
    private Long gmtCreate;

    @Column(name = "gmt_modify")
    private Long gmtModify;

    @Column(name = "recharge_cnt_adjust1")
    private Integer rechargeCntAdjust1;

    @Column(name = "recharge_first_tradeno")
    private Long rechargeFirstTradeno;

    @Column(name = "recharge_first_amount")
    private Long rechargeFirstAmount;

    @Column(name = "recharge_first_time")
    private Integer rechargeFirstTime;

    @Column(name = "recharge_total_cnt")
    private Integer rechargeTotalCnt;

    @Column(name = "recharge_total_amount")
    private Integer rechargeTotalAmount;

    @Column(name = "seven_consume_amount")
    private Long sevenConsumeAmount;

    private Long balance;

    @Column(name = "seven_days_time")
    private Integer sevenDaysTime;

    private String subjects;

    @Column(name = "seven_time")
    private Long sevenTime;

    @Column(name = "consume_amount")
    private Long consumeAmount;

    @Column(name = "public_course_time")
    private Integer publicCourseTime;

    @Column(name = "live_course_time")
    private Integer liveCourseTime;

    @Column(name = "trial_listen_cnt")
    private Integer trialListenCnt;

    /**
     * The last_gmt_* values are Integer, while gmtCreate and gmtModify are Long.
     */
    @Column(name = "last_gmt_trial")
    private Integer lastGmtTrial;

    @Column(name = "demand_cnt")
    private Integer demandCnt;

    @Column(name = "last_gmt_demand")
    private Integer lastGmtDemand;

    @Column(name = "last_gmt_voice_answer")
    private Integer lastGmtVoiceAnswer;

    @Column(name = "tea_fans_amount")
    private Integer teaFansAmount;

    @Column(name = "stu_fans_amount")
    private Integer stuFansAmount;
}
