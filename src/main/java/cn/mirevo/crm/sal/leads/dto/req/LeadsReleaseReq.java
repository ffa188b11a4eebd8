/*
 * Names the binding IDs to release, the source and target library types and a reason, as a Lombok
 * @Data bean with Swagger field descriptions.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ApiModel("客户绑定参数")
public class LeadsReleaseReq {

    @ApiModelProperty("绑定ID")
    private List<String> bindingIds;

    @ApiModelProperty("来源库类型")
    private Integer fromLeadsType;

    @ApiModelProperty("目标库类型")
    private Integer toLeadsType;

    @ApiModelProperty("释放原因")
    private String reason;

    /**
     * Neither field carries a Swagger description, and selectParams is a free-form string.
     */
    private Integer isSelectAll;
    private String selectParams;

}
