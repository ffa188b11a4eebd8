/*
 * Request carrying lead numbers for a bind operation, with Lombok accessors, constructors and
 * builder; validateParams guards the list.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import com.google.common.base.Preconditions;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

@ApiModel("绑定到")
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TempToPriReqDto {

    @ApiModelProperty("线索编号")
    private List<String> leadsNums;

    private Integer isSelectAll;
    private String selectParams;

    /**
     * CollectionUtils.isNotEmpty is false for both a null and an empty list, so either case throws
     * IllegalArgumentException with the message.
     */
    public void validateParams() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsNums), "线索编号不能为空");
    }
}
