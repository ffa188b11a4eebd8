/*
 * Maps leads_follow_record, one follow-up made on a lead. It holds the method as a code, the
 * written content, the stage ids before and after, an appointment time for the next follow-up, and
 * an attachment name and address. It also keeps call details: a record number, a recording address
 * and the recording length in whole seconds, so a call of 1 min 35 s is stored as 95. If
 * beforeStageId and afterStageId are equal, the follow-up left the stage unchanged.
 */
package cn.mirevo.crm.dal.leads.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 线索跟进记录
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "leads_follow_record")
public class LeadsFollowRecord {

    /**
     * The database generates this identity key; FollowAppointment.recordId holds a follow record
     * id like this one.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 编号
     */
    private String num;

    /**
     * 商户id
     */
    @Column(name = "biz_id")
    private Long bizId;

    /**
     * A String id kept beside the numeric bizId.
     */
    @Column(name = "corp_id")
    private String corpId;

    /**
     * 线索id
     */
    @Column(name = "leads_id")
    private Long leadsId;

    /**
     * 跟进方式
     */
    @Column(name = "track_type")
    private Integer trackType;

    /**
     * 跟进内容
     */
    @Column(name = "follow_content")
    private String followContent;

    /**
     * 跟进前阶段
     */
    @Column(name = "before_stage_id")
    private Long beforeStageId;

    /**
     * 跟进后阶段
     */
    @Column(name = "after_stage_id")
    private Long afterStageId;

    /**
     * 预约下次跟进时间
     */
    @Column(name = "appointment_time")
    private Date appointmentTime;

    /**
     * 附件名称
     */
    @Column(name = "attach_name")
    private String attachName;

    /**
     * 附件地址
     */
    @Column(name = "attach_url")
    private String attachUrl;

    /**
     * 通话记录编号
     */
    @Column(name = "call_record_id")
    private String callRecordId;

    /**
     * 录音地址
     */
    @Column(name = "video_url")
    private String videoUrl;

    /**
     * 录音时长(秒)
     */
    @Column(name = "video_duration")
    private Integer videoDuration;

    /**
     * Holds the creator's user id and pairs with createTime.
     */
    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
