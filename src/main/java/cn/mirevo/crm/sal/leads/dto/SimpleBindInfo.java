/*
 * Bundles a binding summary: user and department bindings, department, public and abandon library
 * entries, abandon and shuffle flags, and bindingNum.
 */
package cn.mirevo.crm.sal.leads.dto;

import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * @description: 简易绑定信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ApiModel("基本绑定信息")
public class SimpleBindInfo {

    @ApiModelProperty("绑定用户")
    private List<SimpleUserBindInfo> userBindInfoList;

    @ApiModelProperty("绑定部门")
    private List<SimpleDeptBindInfo> deptBindInfoList;

    /**
     * Flags are Integer, so null can occur besides 0 and 1; through the Lombok builder, unset
     * fields, lists included, stay null.
     */
    @ApiModelProperty("是否废弃：0=false;1=true")
    private Integer abandon;
    @ApiModelProperty("是否清洗列表：0=false;1=true")
    private Integer shuffle;

    private List<DeptLib> deptLibs;

    private List<PublicLib> publicLibs;

    private List<AbandonLib> abandonLibs;

    private String bindingNum;
}
