/*
 * Query for the appointment follow-up list, filtered by a day and an optional clicked flag and
 * paged by pageDto.
 */
package cn.mirevo.crm.sal.follow.dto;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.Date;

@Data
@ApiModel("预约回访列表请求")
public class FollowAppointmentListReq {

    @ApiModelProperty("日期")
    private Date date;

    @ApiModelProperty("是否已点击")
    private Integer clicked;

    private PageDto pageDto;

    public void validate() {
        // Only the date is required; clicked and pageDto may stay null.
        Preconditions.checkArgument(date != null, "date不能为空");
    }
}
