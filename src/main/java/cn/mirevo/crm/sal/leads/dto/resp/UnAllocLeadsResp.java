/*
 * Unallocated-lead row: the shared LeadsCommonResp fields through LeadsBaseResp, plus the import
 * task and allocating user names.
 */
package cn.mirevo.crm.sal.leads.dto.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * callSuper = false makes equals and hashCode compare only importTaskName and allocUserName,
 * ignoring every inherited field.
 */
@Data
@ApiModel("未分配线索返回参数")
@EqualsAndHashCode(callSuper = false)
public class UnAllocLeadsResp extends LeadsBaseResp {

    @ApiModelProperty(value = "导入任务")
    private String importTaskName;

    @ApiModelProperty(value = "分配人")
    private String allocUserName;
}
