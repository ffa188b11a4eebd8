/*
 * Request body for changing a lead's tags: the lead number and a list of tag ids, with Lombok
 * accessors, constructors and a builder.
 */
package cn.mirevo.crm.sal.follow.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@ApiModel("标签修改模型")
@Data
@Builder
public class TagModReqDto {
    @ApiModelProperty("线索编号")
    private String leadsNum;
    @ApiModelProperty("标签id")
    private List<String> tagIds;
}
