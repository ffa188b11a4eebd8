/*
 * Request body for writing one follow-up record: the customer and sales line it belongs to,
 * content and follow type, an optional stage change with remark, tag ids, an appointment time in
 * milliseconds, attachment and call-recording details, and a free-form businessInfo map.
 */
package cn.mirevo.crm.sal.follow.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
@ApiModel("写跟进记录模型")
public class FollowReqDto {

    @ApiModelProperty("客户ID")
    private String customerNum;

    @ApiModelProperty("销售线ID")
    private String productLineNum;

    @ApiModelProperty("跟进内容")
    private String followContent;

    @ApiModelProperty("跟进方式")
    private Integer followType;

    @ApiModelProperty("阶段id")
    private Long stageId;

    @ApiModelProperty("阶段备注")
    private String remark;

    /**
     * finalStageId and stageReason carry no Swagger description.
     */
    private Long finalStageId;

    private String stageReason;

    @ApiModelProperty("标签id")
    private List<String> tagIds;

    @ApiModelProperty("预约回访时间(毫秒)")
    private Long appointmentTime;

    @ApiModelProperty("附件名称")
    private String attachName;

    @ApiModelProperty("附件地址")
    private String attachUrl;

    @ApiModelProperty("通话记录编号")
    private String callRecordNum;

    @ApiModelProperty("录音地址")
    private String videoUrl;

    @ApiModelProperty("录音时长")
    private Integer videoDuration;

    @ApiModelProperty("业务信息")
    private Map<String, Object> businessInfo;
}
