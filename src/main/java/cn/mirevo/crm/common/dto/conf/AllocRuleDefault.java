/*
 * Holds the default allocation setting as a Lombok data object with generated accessors, both
 * constructors and a builder, so it can be filled field by field or built in one call.
 */
package cn.mirevo.crm.common.dto.conf;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ApiModel("默认分配规则")
public class AllocRuleDefault {

    @ApiModelProperty(value = "未匹配的线索处理方式:0,直接推送到公海；1，指定分配到部门公海；2，分配到指定人员")
    private int option;

    @ApiModelProperty(value = "分配顺序：0，顺序分配；1，随机分配")
    private int allocMode;

    @ApiModelProperty(value = "成员类型：0，员工；1，部门")
    private int memberType;

    /**
     * Each entry pairs a string id with a name, and memberType says whether the entries are staff
     * or departments.
     */
    @ApiModelProperty(value = "成员信息：0，员工；1，部门")
    private List<StrIdAndNameDto> memberInfos;

    /**
     * These two fields have no Swagger descriptions, unlike the fields above.
     */
    private Date updateTime;
    private String updateByName;

}
