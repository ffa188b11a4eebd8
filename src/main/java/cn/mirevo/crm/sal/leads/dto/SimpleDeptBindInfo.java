/*
 * Pairs a department's numeric id with its string number, built by the Lombok builder or either
 * constructor; SimpleBindInfo holds a list of these.
 */
package cn.mirevo.crm.sal.leads.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description: 简易部门绑定信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ApiModel("基本部门绑定信息")
public class SimpleDeptBindInfo {

    @ApiModelProperty("部门id")
    private Long deptId;

    @ApiModelProperty("部门编号")
    private String deptNum;

}
