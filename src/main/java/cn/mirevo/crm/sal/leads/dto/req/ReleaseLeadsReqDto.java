/*
 * Request model for querying release records, with filters for product line, stage, tag and
 * channel lists, a release time window and a customer search string, plus paging. Lombok generates
 * accessors, both constructors and a builder.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

@ApiModel("释放记录查询模型")
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ReleaseLeadsReqDto {

    @ApiModelProperty("销售线")
    private String productLineNum;

    @ApiModelProperty("阶段id")
    private Long stageId;

    @ApiModelProperty("标签")
    private List<String> tagIds;

    @ApiModelProperty("渠道")
    private List<String> channelNums;

    /**
     * Marks the left end of the release time window, and releaseTimeEnd marks the right end.
     */
    @ApiModelProperty("释放时间左")
    private Date releaseTimeBegin;

    @ApiModelProperty("释放时间右")
    private Date releaseTimeEnd;

    @ApiModelProperty("客户搜索")
    private String query;

    private PageDto pageDto;
}
