/*
 * Maps follow_appointment, a planned next follow-up for a lead. It is tied to the follow record
 * that set it and carries a 0/1 clicked flag that tells whether it has been viewed. nextTime is a
 * Date, unlike the second counts used by the jyxb entities.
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
 * 跟进预约
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "follow_appointment")
public class FollowAppointment {

    /**
     * The database generates this identity key on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 商户id
     */
    @Column(name = "biz_id")
    private Long bizId;

    /**
     * 线索id
     */
    @Column(name = "leads_id")
    private Long leadsId;

    /**
     * 跟进记录id
     */
    @Column(name = "record_id")
    private Long recordId;

    /**
     * 下次跟进时间
     */
    @Column(name = "next_time")
    private Date nextTime;

    /**
     * 是否已查看 0:否 1:是
     */
    private Integer clicked;

    /**
     * Holds the user id of whoever created the row, and pairs with createTime.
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
