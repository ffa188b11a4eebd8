/*
 * Response model for one row of the bulk lead-import task list. It carries the task's identity,
 * who imported it and when, the sales line, and the per-task counts. Lombok @Data generates its
 * accessors, equals, hashCode and toString.
 */
package cn.mirevo.crm.sal.imports.dto.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

@Data
@ApiModel("线索批量导入任务列表")
public class RawLeadsTaskListResp {

    @ApiModelProperty("任务ID")
    private String id;

    @ApiModelProperty("导入时间")
    private Date createTime;

    @ApiModelProperty("任务名")
    private String name;

    @ApiModelProperty("编号")
    private String serialNum;

    @ApiModelProperty("销售线")
    private String productLineName;

    @ApiModelProperty("导入人")
    private String userName;

    @ApiModelProperty("备注说明")
    private String remark;

    /**
     * The counts are boxed Integers, so a task with no recorded figure serializes as null rather
     * than zero.
     */
    @ApiModelProperty("成功导入数量")
    private Integer successCount;

    @ApiModelProperty("新录入线索库的数量")
    private Integer newLeadsCount;

    @ApiModelProperty("公海排重数量")
    private Integer publicCount;

    @ApiModelProperty("个人库排重数量")
    private Integer privateCount;

    @ApiModelProperty("是否可以继续导入")
    private Boolean canImport;



}
