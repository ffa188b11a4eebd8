package cn.mirevo.crm.common.service.dto.resp;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 订单业绩导出返回
 *
 */
@Data
public class OrderPerformanceExportResp implements Serializable {

    /**
     * 流水时间
     */
    private Date tradeTime;
    /**
     * 业绩类型
     */
    private String performanceTypeStr;
    /**
     * 订单号
     */
    private String orderNo;
    /**
     * 交易类型
     */
    private String tradeType;
    /**
     * 备注
     */
    private String remark;
    /**
     * 是否有效
     */
    private Integer valid;
    /**
     * 状态
     */
    private String statusStr;

    /**
     * 客户类型
     */
    private String chargeTypeStr;
    /**
     * 昵称
     */
    private String nickName;
    /**
     * 手机号
     */
    private String mobile;
    /**
     * 注册来源
     */
    private String registerChannel;
    /**
     * 注册时间
     */
    private Date registerTime;
    /**
     * 收款金额
     */
    private Long changeAmount;

    /**
     * 收款账户
     */
    private String accountType;

    /**
     * 业绩金额
     */
    private Long performanceAmount;

    /**
     * 实际参与分配的业绩金额
     */
    private Long realPerformanceAmount;

    /**
     * 所属业务员
     */
    private String bindingUserName;
    /**
     * 当前业绩归属人
     */
    private String belongUserName;
    /**
     * 当前业绩归属组织
     */
    private String belongDeptName;
}
