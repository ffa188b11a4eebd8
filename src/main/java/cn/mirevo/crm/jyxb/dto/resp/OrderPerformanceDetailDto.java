/*
 * Holds one performance-detail record as a plain data carrier, grouping trade, customer, amount
 * and ownership fields into a single object; it has no logic of its own.
 */
package cn.mirevo.crm.jyxb.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString across every field, so two
 * instances with equal values compare equal.
 */
@Data
public class OrderPerformanceDetailDto {
    /**
     * 主键ID
     */
    private Long id;

    /**
     * 订单或退单的交易时间
     */
    private Date tradeTime;

    /**
     * 业绩类型
     */
    private Integer performanceType;

    /**
     * 是否有效
     */
    private Integer valid;

    private String leadsNum;

    private String orderNo;

    private String tradeType;

    private String remark;

    private Integer status;

    private Integer chargeType;

    private String nickName;

    private String mobile;

    private String registerChannel;
    private Date registerTime;

    /**
     * Amounts here are Long rather than a decimal type, so they carry whole numbers only.
     */
    private Long performanceAmount;

    private Long changeAmount;

    /**
     * 收款方式
     */
    private String accountType;

    /**
     * 业绩归属老师名称
     */
    private String teacherName;

    /**
     * 业绩核算金额
     */
    private Long realPerformanceAmount;

    /**
     * 绑定人名称
     */
    private String bindingUserName;

    /**
     * 业绩归属人ID
     */
    private Long belongUserId;

    /**
     * 业绩归属人名称
     */
    private String belongUserName;

    /**
     * 所属部门名称
     */
    private String belongDeptName;

    /**
     * 管理者名称
     */
    private String managerName;
}
