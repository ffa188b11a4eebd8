/*
 * Response shape for one row of a lead-import result, carrying the lead's contact data, tags,
 * ownership, follow-up history, last release and order totals; Lombok's @Data generates its
 * accessors, equals, hashCode and toString, and the Swagger annotations only describe the fields
 * in the API documentation.
 */
package cn.mirevo.crm.sal.imports.dto.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.Date;
import java.util.List;

@ApiModel("线索导入结果")
@Data
public class RawLeadsResultResp {

    @ApiModelProperty("ID")
    private String id;

    @ApiModelProperty("线索ID")
    private String leadsId;

    @ApiModelProperty("客户姓名")
    private String name;

    /**
     * A list, so one lead can carry several phone numbers.
     */
    @ApiModelProperty("手机号")
    private List<String> mobiles;

    @ApiModelProperty("所在区域")
    private String area;

    @ApiModelProperty("标签")
    private List<String> tagNames;

    @ApiModelProperty("任务分配人(即导入线索的用户)")
    private String importUserName;

    @ApiModelProperty("入库时间")
    private Date importTime;

    @ApiModelProperty("库类型-绑定人")
    private List<String> libs;

    @ApiModelProperty("客户阶段")
    private String stage;

    @ApiModelProperty("跟进次数")
    private Integer followCount;

    @ApiModelProperty("跟进记录")
    private String latestFollowContent;

    @ApiModelProperty("最新跟进时间")
    private Date latestFollowTime;

    @ApiModelProperty("末次释放人")
    private String latestReleaseUserName;

    @ApiModelProperty("末次释放原因")
    private String latestReleaseReason;

    @ApiModelProperty("订单量")
    private Integer orderCount;

    /**
     * Held as a whole-number Long, like the refund amount below.
     */
    @ApiModelProperty("订单实收金额")
    private Long orderCollectAmount;

    @ApiModelProperty("订单退款金额")
    private Long orderRefundAmount;
}
