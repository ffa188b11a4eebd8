package cn.mirevo.crm.dal.performance.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import javax.persistence.Column;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 业绩明细
 */
@TableName("order_performance_detail")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OrderPerformanceDetail {

    /**
     * id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 业务id
     */
    @Column(name = "biz_id")
    private Long bizId;

    /**
     * 业绩归属时间
     */
    @Column(name = "trade_time")
    private Date tradeTime;

    /**
     * 业绩类型
     * 1：首业绩
     * 2：续费业绩
     */
    @Column(name = "performance_type")
    private Integer performanceType;

    /**
     * 是否有效
     * 0：无效
     * 1：有效
     */
    @Column(name = "is_valid")
    private Integer isValid;

    /**
     * 线索id
     */
    @Column(name = "leads_id")
    private Long leadsId;

    /**
     * 线索id所属id
     */
    @Column(name = "parent_id")
    private Long parentId;

    /**
     * 用户名称
     */
    @Column(name = "nick_name")
    private String nickName;

    /**
     * 联系电话
     */
    private String mobile;

    /**
     * 入账类型
     */
    @Column(name = "trade_type")
    private String tradeType;

    /**
     * 业绩来源：报名、报到确款、内购确款、刷卡
     * 5：刷卡业绩
     * 7：PE业绩
     * 8：闭环系统业绩
     * 10：运营服务费
     */
    private String remark;

    /**
     * 业绩金额
     */
    @Column(name = "performance_amount")
    private Long performanceAmount;

    /**
     * 变更金额
     */
    @Column(name = "change_amount")
    private Long changeAmount;

    /**
     * 来源侧账户类型
     * 1：报名单
     * 2：资金流水
     */
    @Column(name = "account_type")
    private String accountType;

    /**
     * 来源侧id
     */
    @Column(name = "account_id")
    private String accountId;

    /**
     * 负责老师
     */
    @Column(name = "teacher_id")
    private Long teacherId;

    /**
     * 1：待审核
     * 2:审核中
     * 3:审核通过
     * 4:审核驳回
     */
    private Integer status;

    /**
     * 归档款类型
     */
    @Column(name = "charge_type")
    private Integer chargeType;

    /**
     * 学员注册时间
     */
    @Column(name = "register_time")
    private Date registerTime;

    /**
     * 注册渠道
     */
    @Column(name = "register_channel")
    private String registerChannel;

    /**
     * 交易流水号
     */
    @Column(name = "trade_no")
    private String tradeNo;

    /**
     * 业绩计算比例
     */
    @Column(name = "performance_rate")
    private Double performanceRate;

    /**
     * 实际业绩金额
     */
    @Column(name = "real_performance_amount")
    private Long realPerformanceAmount;

    /**
     * 业绩所属人
     */
    @Column(name = "belong_user_id")
    private Long belongUserId;

    /**
     * 业绩变动人
     */
    @Column(name = "changed_user_id")
    private Long changedUserId;

    /**
     * 1:失效原因
     * 2:审核原因
     * 3:驳回原因
     */
    @Column(name = "ext_type")
    private Integer extType;

    /**
     * 驳回原因/审核原因：1：金额不一致 2：与业绩业务平台重复
     */
    @Column(name = "ext_id")
    private Long extId;

    /**
     * 失效原因：1：退款 2：重复提交 3：其他
     */
    @Column(name = "ext_id2")
    private Long extId2;

    /**
     * 创建时间
     */
    @Column(name = "create_time")
    private Date createTime;

    /**
     * 修改时间
     */
    @Column(name = "update_time")
    private Date updateTime;

    /**
     * 修改人
     */
    @Column(name = "update_by")
    private Long updateBy;

}
