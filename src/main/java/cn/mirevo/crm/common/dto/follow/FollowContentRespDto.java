/*
 * Holds one follow-up entry for a response: its type code, its text and the time it was recorded.
 * Lombok generates the getters and setters.
 */
package cn.mirevo.crm.common.dto.follow;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.Date;

@Data
public class FollowContentRespDto {

    @ApiModelProperty("跟进类型")
    private Integer followType;

    @ApiModelProperty("跟进内容")
    private String followContent;

    @ApiModelProperty("跟进时间")
    private Date createTime;
}
