/*
 * Request body for cleaning up leads. It carries either one lead id or a batch of ids, plus the
 * stage, follow-up record, tags, allocation target and abandonment reason. Lombok generates
 * accessors, equals/hashCode and both constructors, and Swagger annotations describe the fields.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ApiModel(description = "客户清洗参数")
public class LeadsShuffleReq {
    @ApiModelProperty(value = "线索ID，批量处理")
    private List<String> ids;
    @ApiModelProperty(value = "线索ID")
    private String id;
    @ApiModelProperty(value = "阶段")
    private Long stageId;
    private String remark;
    @ApiModelProperty(value = "跟进方式：0，现场接待；1，电话；2，拜访；3，微信")
    private Integer followType;
    @ApiModelProperty(value = "跟进记录")
    private String followContent;
    /**
     * Starts as an empty list when built through the no-args constructor, so readers need no null
     * check in that case; the all-args constructor assigns whatever is passed, including null.
     */
    @ApiModelProperty(value = "标签")
    private List<String> tagIds =new ArrayList<>();
    @ApiModelProperty(value = "分配类型，1个人 2部门 3公海 4自动分配")
    private Integer allocType;
    @ApiModelProperty(value = "分配人/部门ID")
    private String allocToId;
    @ApiModelProperty(value = "分配人")
    private List<String> userIds;
    @ApiModelProperty(value = "部门")
    private List<String> deptIds;
    @ApiModelProperty(value = "废弃原因")
    private String abandonedReason;
    @ApiModelProperty(value = "通话记录id")
    private String callRecordNum;
    private Integer isSelectAll;
    private String selectParams;
}
