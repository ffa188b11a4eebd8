/*
 * Carries one order record as a response: order, payment, course, performance-owner and refund
 * fields, held as plain values with no logic between them. Every field is a boxed number or a
 * String, so any of them can be null when no value was set. Times and amounts are held as Long,
 * not as date or decimal types.
 */
package cn.mirevo.crm.jyxb.dto.resp;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all fields, plus a
 * no-argument constructor, since no field is final.
 */
@Data
public class OrderRecordResp {

    /**
     * id
     */
    private Long id;
    /**
     * 订单时间
     */
    private Long orderTime;
    /**
     * 订单编号
     */
    private String orderNo;
    /**
     * 交易类型
     */
    private String tradeType;
    /**
     * 充值类型
     */
    private String rechargeType;
    /**
     * 支付方式
     */
    private String payType;
    /**
     * 充值金额
     */
    private Long rechargeAmount;
    /**
     * 实际支付金额
     */
    private Long realPayAmount;
    /**
     * 充值账号
     */
    private String rechargeAccount;
    /**
     * 绩效归属人
     */
    private String performanceBelonger;
    /**
     * 所属部门
     */
    private String belongDept;
    /**
     * 课程类型
     */
    private String courseType;
    /**
     * 课程ID
     */
    private Long courseId;
    /**
     * 课程名称
     */
    private String courseName;
    /**
     * 课程所属老师
     */
    private String courseTeacher;
    /**
     * 订单金额
     */
    private Long orderAmount;
    /**
     * 课程合作方
     */
    private String coursePartner;
    /**
     * 退费申请时间
     */
    private Long refundApplyTime;
    /**
     * 实退金额
     */
    private Long refundAmount;
    /**
     * 退费原因
     */
    private String refundReason;
    /**
     * 退费描述
     */
    private String refundDescription;
    /**
     * 审核状态
     */
    private String refundStatus;
    /**
     * 手续费
     */
    private Long dealCharge;
    /**
     * 退费成功时间
     */
    private Long refundSuccessTime;
}
