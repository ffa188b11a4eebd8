package cn.mirevo.crm.sal.leads.dto.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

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
}
