package cn.mirevo.crm.common.dto.conf;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 多人跟进设置
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ApiModel("多人跟进设置")
public class MultiFollowConf {
    /**
     * 是否允许多人跟进
     */
    @ApiModelProperty("成单制时是否允许多人跟进：0=false;1=true")
    @Builder.Default
    private Integer multiFollow = 0;

    /**
     * 多人跟进时的默认限制跟进人数
     */
    @ApiModelProperty("多人跟进时人数限制:>=1")
    @Builder.Default
    private Integer multiFollowLimit = 1;

    /**
     * 多人跟进时是否允许互看跟进记录
     */
    @ApiModelProperty("多人跟进时是否允许互看跟进记录：0=false;1=true")
    @Builder.Default
    private Integer followRecordShare = 0;

    /**
     * 多人跟进时，客户阶段设定标准：0，最高生命阶段；1，最新更新的客户阶段
     */
    @ApiModelProperty("多人跟进时，客户阶段设定标准：0，最高生命阶段；1，最新更新的客户阶段")
    @Builder.Default
    private Integer followStage = 0;
}
