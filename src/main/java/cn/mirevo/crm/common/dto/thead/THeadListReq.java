/*
 * Request model for header field settings: the header named by key, its cells in cels, each
 * carrying its own seq, and the sales line the settings belong to.
 */
package cn.mirevo.crm.common.dto.thead;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ApiModel("字段设置模型")
public class THeadListReq {
    @ApiModelProperty("表头key")
    private String key;
    @ApiModelProperty("表头信息")
    private List<THeadCelDto> cels;
    @ApiModelProperty("销售线")
    private String productLineNum;
}
