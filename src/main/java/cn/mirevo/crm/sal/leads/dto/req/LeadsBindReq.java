/*
 * Request to bind records by id, giving source and target library type codes, the binding user, an
 * allocation flag and select-all parameters.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import com.google.common.base.Preconditions;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

@Data
@ApiModel("客户绑定参数")
public class LeadsBindReq {

    @ApiModelProperty("绑定ID")
    private List<String> bindingIds;

    @ApiModelProperty("来源库类型")
    private Integer fromLeadsType;

    @ApiModelProperty("目标库类型")
    private Integer toLeadsType;

    @ApiModelProperty("绑定人ID")
    private String bindingUserId;

    @ApiModelProperty("是否分配")
    private Integer isAlloc;

    private Integer isSelectAll;

    private String selectParams;

    /**
     * Only bindingIds is checked: a null or empty list throws IllegalArgumentException, while
     * every other field may stay null.
     */
    public void validateParams() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(bindingIds), "绑定ID不能为空");
    }
}
