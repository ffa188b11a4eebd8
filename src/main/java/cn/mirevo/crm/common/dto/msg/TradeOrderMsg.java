package cn.mirevo.crm.common.dto.msg;

import lombok.Data;

/**
 * 交易订单消息（TradeOrderService.onReceive 的参数；该接口没有实现，也没有调用方，消息内容未使用）
 */
@Data
public class TradeOrderMsg {
}
