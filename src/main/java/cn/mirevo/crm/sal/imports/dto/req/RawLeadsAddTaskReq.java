/*
 * Request to create a batch lead-import task, holding name, channel, sales line, allocation rule
 * with its targets, and tags, documented for Swagger with Lombok accessors.
 */
package cn.mirevo.crm.sal.imports.dto.req;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;

@ApiModel("创建批量导入任务")
@Data
public class RawLeadsAddTaskReq {

    @ApiModelProperty(value = "任务ID", required = false)
    private String id;

    @ApiModelProperty(value = "任务名", required = true)
    private String name;

    @ApiModelProperty(value = "渠道ID", required = true)
    private String channelId;

    /**
     * Jackson neither reads nor writes this field, so only code can set it, unlike the string
     * channelId from the request.
     */
    @JsonIgnore
    private Long channel;

    @ApiModelProperty(value = "备注说明", required = false)
    private String remark;

    @ApiModelProperty(value = "销售线ID", required = true)
    private String productLineId;

    @ApiModelProperty(value = "是否允许排重再次分配(仅成单制)", dataType = "int", allowableValues = "0,1")
    private Integer isAllowReallocPrivate;

    @ApiModelProperty(value = "允许被排重的公海客户再次分配", dataType = "int", allowableValues = "0,1")
    private Integer isAllowReallocPublic;

    /**
     * Per the notes, rule 2 needs allocUserIds and rule 3 needs allocNodeId; the allowed values
     * are documented, not checked here.
     */
    @ApiModelProperty(value = "分配规则", notes = "1-客服团队清洗;2-平均分配给个人," +
            "3-分配给部门,4-进入公海", dataType = "int", allowableValues = "1,2,3,4")
    private Integer allocRule;

    @ApiModelProperty(value = "用户ID", notes = "当分配规则选择分配给个人时，必填")
    private List<String> allocUserIds;

    @ApiModelProperty(value = "分配部门ID", notes = "当分配规则选择分配给部门时，必填")
    private String allocNodeId;

    @ApiModelProperty(value = "标签ID", notes = "分配成功后打标签")
    private List<String> tags;

    /**
     * Like channel, userIds and nodeId are hidden from Jackson and filled only by code.
     */
    @JsonIgnore
    private List<Long> userIds;

    @JsonIgnore
    private Long nodeId;
}
