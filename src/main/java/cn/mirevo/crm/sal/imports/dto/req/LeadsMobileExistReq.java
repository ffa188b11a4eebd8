/*
 * Request body pairing a customer mobile number with a sales-line ID, both marked required in the
 * Swagger model only, with Lombok constructors and accessors.
 */
package cn.mirevo.crm.sal.imports.dto.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@ApiModel("通过手机号搜索已有的线索")
@Data
public class LeadsMobileExistReq {

    @ApiModelProperty(value = "客户手机号", required = true)
    private String mobile;

    @ApiModelProperty(value = "销售线ID", required = true)
    private String productLineId;
}
