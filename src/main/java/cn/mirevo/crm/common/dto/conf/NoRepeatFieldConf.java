/*
 * Holds one deduplication rule: a field name plus two 0/1 flags, whether the check is on and
 * whether users may edit it, passed to the all-args constructor in that order.
 */
package cn.mirevo.crm.common.dto.conf;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@ApiModel("排重字段设置")
public class NoRepeatFieldConf {
    @ApiModelProperty("字段名")
    private String field;

    @ApiModelProperty("是否开启：0=关闭,1=开启")
    private Integer isOpen;

    @ApiModelProperty("是否可编辑状态：0=false,1=true")
    private Integer editable;
}
