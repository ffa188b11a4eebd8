/*
 * Carries the refresh setting for stages already closed as orders: an amount held as a Long and a
 * 0/1 on/off flag.
 */
package cn.mirevo.crm.common.dto.conf;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ApiModel("已成单阶段刷新设置")
public class OrderAmountConf {
    /**
     * Neither field has a builder default, so both stay null unless set.
     */
    @ApiModelProperty("刷新订单金额")
    private Long orderFlushAmount;
    @ApiModelProperty("是否开启订单刷新金额")
    private Integer isOpen;
}
