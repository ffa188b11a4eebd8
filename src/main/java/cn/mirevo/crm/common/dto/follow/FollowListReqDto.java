/*
 * Request for a page of active follow-ups, filtered by leads, customer and product line numbers.
 * Lombok adds a builder and both constructors.
 */
package cn.mirevo.crm.common.dto.follow;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@ApiModel("主动跟进列表请求")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FollowListReqDto {

    @ApiModelProperty("线索编号")
    private String leadsNum;

    @ApiModelProperty("客户编号")
    private String customerNum;

    @ApiModelProperty("销售线编号")
    private String productLineNum;

    /**
     * Unlike the other fields, pageDto is not private, so code in the same package can reach it
     * directly as well as through its accessors.
     */
    @ApiModelProperty("分页信息")
    PageDto pageDto;

}
