/*
 * Plain holder for a refresh event, pairing the channel it came through, as an id and name, with
 * the refreshed text. It has no logic beyond the Lombok accessors and builder.
 */
package cn.mirevo.crm.common.dto.trend;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ApiModel(value = "刷新模型")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
@EqualsAndHashCode
@Builder
public class RefreshDto {

    @ApiModelProperty(value = "刷新渠道")
    private StrIdAndNameDto channel;

    @ApiModelProperty(value = "刷新内容")
    private String refreshContent;

}
