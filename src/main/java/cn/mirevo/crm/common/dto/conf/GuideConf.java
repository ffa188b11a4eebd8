/*
 * Holds the setup-guide answers as nullable Integer flags, so an unanswered question stays null
 * rather than defaulting to 0.
 */
package cn.mirevo.crm.common.dto.conf;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@ApiModel("引导设置")
@NoArgsConstructor
@AllArgsConstructor
@Data
@Builder
public class GuideConf {

    @ApiModelProperty("是否完成了引导设置:0=false;1=true")
    private Integer guideFinished;

    @ApiModelProperty("0,单销售线;1 多销售线")
    private Integer productLineMulti;

    @ApiModelProperty("销售模型：0,跟单制;1 成单制")
    private Integer salesModel;

    @ApiModelProperty("是否需要信息环节：0=false;1=true")
    private Integer needShuffle;

    @ApiModelProperty("是否需要部门公海：0=false;1=true")
    private Integer needDeptLib;

    /**
     * True only when all four choice fields are non-null; a stored 0 counts as answered, and
     * guideFinished itself is not consulted.
     */
    public boolean checkGuideFinished(){
        return productLineMulti != null && salesModel != null && needShuffle != null && needDeptLib != null;
    }

}
