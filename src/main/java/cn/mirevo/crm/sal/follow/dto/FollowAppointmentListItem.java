/*
 * One row of the appointment follow-up list: appointment id and time, customer and lead ids,
 * student name, a list of phone numbers and an Integer clicked flag.
 */
package cn.mirevo.crm.sal.follow.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
@ApiModel("预约回访列表项")
public class FollowAppointmentListItem {

    @ApiModelProperty("预约ID")
    private Long id;

    @ApiModelProperty("预约时间")
    private Date bookTime;

    @ApiModelProperty("客户ID")
    private String customerId;

    @ApiModelProperty("手机号")
    private List<String> mobile;

    @ApiModelProperty("线索ID")
    private String leadsId;

    @ApiModelProperty("学员姓名")
    private String studentName;

    @ApiModelProperty("是否已点击")
    private Integer clicked;
}
