/*
 * Response DTO for abandoned leads that adds abandonment, follow-up, binding, library and order
 * totals to the fields inherited from LeadsBaseResp. Lombok generates the accessors, and
 * equals/hashCode compare only the fields declared here.
 */
package cn.mirevo.crm.sal.leads.dto.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Date;
import java.util.List;

/**
 * 已废弃线索列表
 */
@Data
@ApiModel("已废弃线索返回参数")
@EqualsAndHashCode(callSuper = false)
public class AbandonLeadsResp extends LeadsBaseResp {
    /**
     * Serialized as allocTime but documented in Swagger as the abandonment time.
     */
    @ApiModelProperty(value = "废弃时间")
    private Date allocTime;

    @ApiModelProperty(value = "废弃原因")
    private String abandonedReason;

    @ApiModelProperty(value = "跟进时间")
    private Date followTime;

    @ApiModelProperty(value = "跟进记录")
    private String followContent;

    /*---下面是跟操作线索相关信息----*/
    //绑定人名
    private String bindingName;
    //绑定时间
    private Date bindingTime;
    //线索所在库描述
    private List<String> libTypeStrs;
    /*---下面是跟线索订单相关信息---*/
    //成单数
    private Integer orderCount;
    //成交金额
    private Long orderCollectAmount;
    //退款总额
    private Long orderRefundAmount;

}
