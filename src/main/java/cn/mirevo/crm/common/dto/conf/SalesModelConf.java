/*
 * Carries the sales model and whether, and by how many people, a deal may be followed.
 */
package cn.mirevo.crm.common.dto.conf;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @notes 销售模型
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ApiModel("销售模型信息")
public class SalesModelConf {

    @ApiModelProperty("销售模型：0,跟单制;1 成单制")
    private Integer salesModel;

    @ApiModelProperty("成单制时是否允许多人跟进：0=false;1=true")
    private Integer multiFollow;

    /**
     * The initial 1 applies to the no-argument constructor; the annotation documents a range of 1
     * or more.
     */
    @ApiModelProperty("多人跟进时人数限制:>=1")
    private Integer multiFollowLimit = 1;
}
