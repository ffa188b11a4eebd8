/*
 * Carries a short summary of one follow-up: when it happened, what was said, and who made it, with
 * Lombok supplying accessors and a builder.
 */
package cn.mirevo.crm.common.dto.follow;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * 简单跟进<p>
 *
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ApiModel("简单跟进信息")
public class FollowSimpleRespDto {

    @ApiModelProperty("跟进时间")
    private Date followTime;

    @ApiModelProperty("跟进内容")
    private String trackInfo;

    @ApiModelProperty("跟进人num")
    private String followUserId;

    @ApiModelProperty("跟进人名称")
    private String followUserName;

    /**
     * Used when only time and content are known; the follower id and name stay null.
     */
    public FollowSimpleRespDto(Date followTime, String trackInfo) {
        this.followTime = followTime;
        this.trackInfo = trackInfo;
    }

}
