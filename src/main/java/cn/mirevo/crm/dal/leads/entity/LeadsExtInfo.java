/*
 * Holds one row of the leads_ext_info table: per-leads running figures for a customer, covering
 * call, SMS and chat counts and latest times, follow-up counts, order, payment and refund amounts,
 * recharge, balance and consumption amounts, and class counts. MyBatis-Plus maps the class to the
 * table through @TableName, and on insert it fills id from the database's auto-increment value.
 * Lombok supplies the accessors, equals, hashCode, toString, a builder and both constructors, so
 * the class has no logic of its own. The row links to other records only through bizId, customerId
 * and leadsId, and nothing here checks that those records exist.
 */
package cn.mirevo.crm.dal.leads.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import javax.persistence.Column;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("leads_ext_info")
@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class LeadsExtInfo {
    /**
     * 主键
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /**
     * 版本号
     */
    @Column(name = "num")
    private String num;
    /**
     * 商户ID
     */
    @Column(name = "biz_id")
    private Long bizId;
    /**
     * 客户Id(crm_customer表ID)
     */
    @Column(name = "customer_id")
    private Long customerId;
    /**
     * 意向单id(crm_leads表id)
     */
    @Column(name = "leads_id")
    private Long leadsId;
    /**
     * 通话次数
     */
    @Column(name = "call_count")
    private Integer callCount;
    /**
     * 通话成功次数
     */
    @Column(name = "call_success_count")
    private Integer callSuccessCount;
    /**
     * 标签次数
     */
    @Column(name = "tag_count")
    private Integer tagCount;
    /**
     * 跟进次数
     */
    @Column(name = "follow_count")
    private Integer followCount;
    /**
     * 最近跟进时间
     */
    @Column(name = "last_follow_time")
    private Date lastFollowTime;
    /**
     * 下单次数
     */
    @Column(name = "order_count")
    private Integer orderCount;
    /**
     * 下单金额
     */
    @Column(name = "order_amount")
    private Long orderAmount;
    /**
     * 付款金额
     */
    @Column(name = "order_paid_amount")
    private Long orderPaidAmount;
    /**
     * 退款金额
     */
    @Column(name = "order_refund_amount")
    private Long orderRefundAmount;
    /**
     * 绑定意向单的数量
     */
    @Column(name = "leads_binding_count")
    private Integer leadsBindingCount;
    /**
     * 创建者
     */
    @Column(name = "create_by")
    private Long createBy;
    /**
     * 创建时间
     */
    @Column(name = "create_time")
    private Date createTime;
    /**
     * 修改人
     */
    @Column(name = "update_by")
    private Long updateBy;
    /**
     * 修改时间
     */
    @Column(name = "update_time")
    private Date updateTime;

    /**
     * 最近一次通话时间
     */
    @Column(name = "latest_call_time")
    private Date latestCallTime;
    /**
     * 最近一次通话记录id
     */
    @Column(name = "latest_call_record_id")
    private String latestCallRecordId;
    /**
     * 聊天最近交互时间 含收发双向
     */
    @Column(name = "latest_chat_time")
    private Date latestChatTime;
    /**
     * 聊天最近交互时间 仅接收
     */
    @Column(name = "latest_recv_chat_time")
    private Date latestRecvChatTime;
    /**
     * 聊天最近交互消息id 含收发双向
     */
    @Column(name = "latest_chat_msg_id")
    private String latestChatMsgId;
    /**
     * 聊天最近交互消息id 仅接收
     */
    @Column(name = "latest_recv_chat_msg_id")
    private String latestRecvChatMsgId;

    /**
     * 短信触达次数
     */
    @Column(name = "sms_count")
    private Integer smsCount;
    /**
     * 短信触达成功次数
     */
    @Column(name = "sms_success_count")
    private Integer smsSuccessCount;
    /**
     * 最近一次短信触达时间
     */
    @Column(name = "latest_sms_time")
    private Date latestSmsTime;
    /**
     * 最近一次短信触达id
     */
    @Column(name = "latest_sms_id")
    private String latestSmsId;

    /**
     * 最近一次下单时间
     */
    @Column(name = "latest_order_time")
    private Date latestOrderTime;
    /**
     * 最近一次下单编号
     */
    @Column(name = "latest_order_no")
    private String latestOrderNo;

    /**
     * 累计充值金额
     */
    @Column(name = "total_charge_amount")
    private Long totalChargeAmount;
    /**
     * 剩余金额
     */
    @Column(name = "remain_amount")
    private Long remainAmount;
    /**
     * 累计消耗金额
     */
    @Column(name = "total_consum_amount")
    private Long totalConsumAmount;

    /**
     * 累计跟进次数
     */
    @Column(name = "total_follow_count")
    private Integer totalFollowCount;
    /**
     * 最近跟进时间
     */
    @Column(name = "latest_follow_time")
    private Date latestFollowTime;
    /**
     * 最近跟进人
     */
    @Column(name = "latest_follow_user_id")
    private Long latestFollowUserId;
    /**
     * 累计通话次数
     */
    @Column(name = "total_call_count")
    private Integer totalCallCount;
    /**
     * 最近一次接通时间
     */
    @Column(name = "latest_call_success_time")
    private Date latestCallSuccessTime;
    /**
     * 最近一次通话记录编号
     */
    @Column(name = "latest_call_record_num")
    private String latestCallRecordNum;
    /**
     * 绑定员工最近一次接通时间
     */
    @Column(name = "assign_recent_success_call_time")
    private Date assignRecentSuccessCallTime;
    /**
     * 绑定员工最近一次未接通时间
     */
    @Column(name = "assign_recent_un_success_call_time")
    private Date assignRecentUnSuccessCallTime;
    /**
     * 最近充值时间
     */
    @Column(name = "latest_recharge_time")
    private Date latestRechargeTime;
    /**
     * 累计充值次数
     */
    @Column(name = "total_recharge_count")
    private Integer totalRechargeCount;
    /**
     * 累计退款金额
     */
    @Column(name = "total_refund_amount")
    private Long totalRefundAmount;
    /**
     * 最近消耗时间
     */
    @Column(name = "latest_consume_time")
    private Date latestConsumeTime;
    /**
     * 近30天消耗金额
     */
    @Column(name = "consume30")
    private Long consume30;
    /**
     * 近7天消耗金额
     */
    @Column(name = "consume7")
    private Long consume7;
    /**
     * 近3天消耗金额
     */
    @Column(name = "consume3")
    private Long consume3;
    /**
     * 专属（关系账户）剩余金额
     */
    @Column(name = "exclusive_remain_amount")
    private Long exclusiveRemainAmount;
    /**
     * 最近上课时间
     */
    @Column(name = "latest_lesson_time")
    private Date latestLessonTime;
    /**
     * 试听课次数
     */
    @Column(name = "trail_class_count")
    private Integer trailClassCount;
    /**
     * 公开课次数
     */
    @Column(name = "public_class_count")
    private Integer publicClassCount;
}
