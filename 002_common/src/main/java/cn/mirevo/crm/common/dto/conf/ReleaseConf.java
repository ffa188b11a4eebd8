package cn.mirevo.crm.common.dto.conf;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ApiModel("回收设置")
public class ReleaseConf {

    @ApiModelProperty("回收后原绑定人再绑定的限制天数")
    private Integer bindingAfterReleaseLimit = 20;

    @ApiModelProperty("回收后原绑定人再绑定的限制天数 是否开启0=false；1=true")
    private Integer openBindingAfterReleaseLimit = 1;

    @ApiModelProperty("是否允许上一次释放的人绑定0=false；1=true")
    private Integer bindingAfterAbandon = 0;

    @ApiModelProperty("部门公海多少天无人绑定后回收")
    private Integer deptRelease = 7;

    @ApiModelProperty("部门公海多少天无人绑定后回收设置是否开启0=false；1=true")
    private Integer openDeptRelease = 1;
}
