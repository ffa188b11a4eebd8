/*
 * Holds the default lead-cleansing rule as a plain data object: allocation order, how unmatched
 * leads are handled, the members involved, and who last updated it and when.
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

@ApiModel("默认清洗规则")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShuffleRuleDefault {

    /**
     * This is a primitive int, so a builder or no-args instance that never sets it holds 0.
     */
    @ApiModelProperty("分配顺序：0，顺序分配；1，随机分配")
    private int allocMode;

    @ApiModelProperty("未匹配的线索处理方案：0，存留在未处理的线索中；1，直接转入系统自动分配；2，选择指定人员分配")
    private int option;

    @ApiModelProperty("成员信息")
    private List<StrIdAndNameDto> memberInfos;

    /**
     * 更新时间
     */
    private Date updateTime;

    /**
     * 更新人名称
     */
    private String updateByName;
}
