/*
 * Refund record for a third-party channel trade, mapped by MyBatis-Plus to table
 * t_third_channel_trade_refund_record. Lombok generates its accessors, builder and constructors,
 * so the class holds only fields.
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

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("t_third_channel_trade_refund_record")
public class TThirdChannelTradeRefundRecord {
    
    /**
     * With IdType.AUTO the database assigns the key, so leave id null when inserting; MyBatis-Plus
     * writes the generated value back into it afterwards.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    
    /**
     * 交易流水号
     */
    @Column(name = "trade_no")
    private String tradeNo;
    
    /**
     * 渠道退款ID
     */
    @Column(name = "refund_id")
    private Long refundId;
    
    /**
     * 退款类型
     */
    @Column(name = "refund_type")
    private String refundType;
    
    /**
     * 退款金额
     */
    private Long amount;
    
    /**
     * 退款状态
     */
    private String status;
    
    /**
     * 创建时间
     */
    @Column(name = "create_time")
    private Long createTime;
    
    /**
     * 更新时间
     */
    @Column(name = "modify_time")
    private Long modifyTime;
    
    /**
     * 当前归属推客
     */
    private Long promoter;
    
    /**
     * 原归属推客
     */
    @Column(name = "origin_promoter")
    private Long originPromoter;
    
    /**
     * 最终退款金额
     */
    @Column(name = "final_amount")
    private Long finalAmount;
}
