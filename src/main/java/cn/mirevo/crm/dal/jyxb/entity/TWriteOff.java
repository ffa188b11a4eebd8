/*
 * Maps t_write_off, which records an amount written off against one recharge entry, with an
 * Integer type code. Amounts are in fen, so 1250 means 12.50 yuan.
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

/**
 * 核销记录
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("t_write_off")
public class TWriteOff {

    /**
     * The database generates this key on insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 充值明细id
     */
    @Column(name = "recharge_id")
    private Long rechargeId;

    /**
     * 核销金额(分)
     */
    private Long amount;

    /**
     * 核销类型 @WriteOffTypeEnum
     */
    @Column(name = "write_off_type")
    private Integer writeOffType;
}
