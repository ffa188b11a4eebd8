/*
 * Request body for adding a customer transfer setting: it inherits the shared rule fields from
 * LeadsTransferRulesCommonDto and adds lists of department IDs and member IDs.
 */
package cn.mirevo.crm.common.dto.conf.req;

import cn.mirevo.crm.common.dto.conf.LeadsTransferRulesCommonDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Because callSuper is true, equality and hashing compare the inherited fields as well as both ID
 * lists.
 */
@ApiModel("客户流转设置添加参数")
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class LeadsTransferRulesAddReq extends LeadsTransferRulesCommonDto {

    @ApiModelProperty("部门ID")
    private List<String> deptIds;
    @ApiModelProperty("成员ID")
    private List<String> userIds;


}
