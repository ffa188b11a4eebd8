/*
 * Time window for appointment follow-up statistics; validate must pass before the window is used.
 */
package cn.mirevo.crm.sal.follow.dto;

import com.google.common.base.Preconditions;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.Date;

@Data
@ApiModel("预约回访统计请求")
public class FollowAppointmentStatisticReq {

    @ApiModelProperty("开始时间")
    private Date startTime;

    @ApiModelProperty("结束时间")
    private Date endTime;

    public void validate() {
        Preconditions.checkArgument(startTime != null && endTime != null, "开始时间和结束时间不能为空");
        // Runs after the null check so after() has both dates; equal start and end pass.
        Preconditions.checkArgument(!startTime.after(endTime), "开始时间需要早于结束时间");
    }
}
