/*
 * Entity for one row of the leads_binding_info table: a lead bound to a user and department, with
 * day limits, remaining days and latest times for the binding, follow-ups and stage updates. JPA
 * annotations map fields to columns, and Lombok supplies accessors, both constructors and a
 * builder. Fields marked TableField(exist = false) are carried on the object but not persisted.
 */
package cn.mirevo.crm.dal.leads.entity;

import com.baomidou.mybatisplus.annotation.TableField;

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
 * <p>
 * 线索绑定信息
 * </p>
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Table(name = "leads_binding_info")
public class LeadsBindingInfo implements Audit {
    /**
     * The IDENTITY strategy leaves the value to the database on insert, so new or builder-made
     * instances hold null here until saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "num")
    private String num;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "stage_id")
    private Long stageId;

    /**
     * No Column annotation, so the default JPA mapping uses a column named after the field.
     */
    private String remark;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "leads_id")
    private Long leadsId;

    @Column(name = "customer_type")
    private Integer customerType;

    @Column(name = "binding_time")
    private Date bindingTime;

    @Column(name = "binding_user_id")
    private Long bindingUserId;

    @Column(name = "binding_dept_id")
    private Long bindingDeptId;

    @Column(name = "max_binding_days")
    private Integer maxBindingDays;

    @Column(name = "remain_binding_days")
    private Integer remainBindingDays;

    @Column(name = "follow_rate_days")
    private Integer followRateDays;

    @Column(name = "follow_rate_remain_days")
    private Integer followRateRemainDays;

    @Column(name = "latest_follow_time")
    private Date latestFollowTime;

    @Column(name = "follow_stage_update_rate_days")
    private Integer followStageUpdateRateDays;

    @Column(name = "follow_stage_update_remain_days")
    private Integer followStageUpdateRemainDays;

    @Column(name = "latest_follow_stage_update_time")
    private Date latestFollowStageUpdateTime;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_time")
    private Date updateTime;

    /**
     * MyBatis-Plus leaves this and every other field marked exist = false out of its generated
     * SQL, so they hold values only when the caller or a custom query sets them.
     */
    @TableField(exist = false)
    private String customerNum;

    @TableField(exist = false)
    private Long productLineId;

    @TableField(exist = false)
    private Long userId;

    @TableField(exist = false)
    private String customerMobile;

    @TableField(exist = false)
    private Integer isAssociateWework;

    @TableField(exist = false)
    private Integer isAssociateMini;

    @TableField(exist = false)
    private Integer isAssociateOfficial;

    @Column(name = "recycle_handle_type")
    private Integer recycleHandleType;

    @TableField(exist = false)
    private String contactId;

    public void setRecycleHandleType(Integer recycleHandleType) {
        this.recycleHandleType = recycleHandleType;
    }

    public Integer getRecycleHandleType() {
        return recycleHandleType;
    }
}
