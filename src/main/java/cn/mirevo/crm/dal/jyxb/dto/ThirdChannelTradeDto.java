/*
 * Recharge record extended with refund amount, gift amount and refund status; equals, hashCode and
 * toString include the inherited fields.
 */
package cn.mirevo.crm.dal.jyxb.dto;

import cn.mirevo.crm.dal.jyxb.entity.TThirdChannelTrade;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.springframework.beans.BeanUtils;

/**
 * 充值单及其可退金额
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@ToString(callSuper = true)
public class ThirdChannelTradeDto extends TThirdChannelTrade {

    /**
     * 退款金额(元)
     */
    private Double recordAmount;

    /**
     * 赠送金额
     */
    private Long giftAmount;

    /**
     * 退款状态
     */
    private String refundStatus;

    /**
     * Copies same-named readable properties of the trade onto this object through Spring's
     * BeanUtils, so the DTO starts as a copy of the record.
     */
    public ThirdChannelTradeDto(TThirdChannelTrade trade) {
        BeanUtils.copyProperties(trade, this);
    }
}
