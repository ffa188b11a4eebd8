/*
 * Pairs a follow-up time with its text; Lombok adds accessors and an all-arguments constructor
 * taking the time, then the content.
 */
package cn.mirevo.crm.common.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.Date;

/**
 * 简单的线索跟进记录
 */
@Data
@ApiModel("跟进记录信息")
@AllArgsConstructor
public class SimpleFollowRecordDto {

    @ApiModelProperty("跟进时间")
    private Date followTime;

    @ApiModelProperty("跟进说明")
    private String followContent;

}
