/*
 * Maps one row of table t_third_channel_trade for MyBatis-Plus, with Lombok generating accessors,
 * a builder and both constructors; the JPA column names only document the mapping, and unannotated
 * fields take their column from the field name.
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

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Data
@TableName("t_third_channel_trade")
public class TThirdChannelTrade {
    /**
     * With IdType.AUTO the database assigns this key on insert, so leave it null when building a
     * new row.
     */
    @TableId(value = "trade_no", type = IdType.AUTO)
    @Column(name = "trade_no")
    private Long tradeNo;

    @Column(name = "out_trade_no")
    private String outTradeNo;

    @Column(name = "pay_channel")
    private String payChannel;

    /**
     * Stored as a Long with no currency type, like payAmount.
     */
    private Long amount;

    @Column(name = "pay_amount")
    private Long payAmount;

    @Column(name = "user_id")
    private Long userId;

    @Column(name = "user_type")
    private Integer userType;

    @Column(name = "pay_certs")
    private String payCerts;

    private String status;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "order_type")
    private String orderType;

    /**
     * Both timestamps are held as Long numbers, not date types.
     */
    @Column(name = "gmt_create")
    private Long gmtCreate;

    @Column(name = "gmt_modify")
    private Long gmtModify;

    private String ext;

    private Integer channel;

    private String os;

    @Column(name = "strategy_channel")
    private Integer strategyChannel;

    @Column(name = "order_id")
    private Long orderId;
}
