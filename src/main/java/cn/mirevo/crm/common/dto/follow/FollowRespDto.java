/*
 * Carries one follow-up record in API responses: its type, the stage before and after the
 * follow-up, content, appointment time, attachment, recording link and length, follower and time.
 * Lombok generates accessors, equals and hashCode, a builder, and no-argument and all-argument
 * constructors.
 */
package cn.mirevo.crm.common.dto.follow;

import com.kuaike.scrm.common.service.dto.resp.StageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * <p>
 * 主动跟进
 * </p>
 *
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ApiModel("主动跟进模型")
public class FollowRespDto {

    @ApiModelProperty("跟进记录编号")
    private String num;

    @ApiModelProperty("跟进类型")
    private Integer followType;

    @ApiModelProperty("变化前阶段")
    private StageDto stageBefore;

    @ApiModelProperty("变化后阶段")
    private StageDto stageAfter;

    @ApiModelProperty("跟进内容")
    private String followContent;

    @ApiModelProperty("预约时间")
    private Date appointmentTime;

    @ApiModelProperty("附件名")
    private String attachName;

    @ApiModelProperty("附件url")
    private String attachUrl;

    @ApiModelProperty("录音文件url")
    private String videoUrl;

    @ApiModelProperty("录音文件时长")
    private Integer videoDuration;

    @ApiModelProperty("跟进人")
    private String followUser;

    /**
     * The follow time travels in the field named createTime, so callers read it through
     * getCreateTime rather than a followTime accessor.
     */
    @ApiModelProperty("跟进时间")
    private Date createTime;
}
