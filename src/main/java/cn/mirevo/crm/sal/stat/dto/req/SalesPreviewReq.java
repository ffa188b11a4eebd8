/*
 * Request for the hand-over-to-staff preview statistics, filtered by time type, department or
 * member, and by whether it comes from mobile.
 */
package cn.mirevo.crm.sal.stat.dto.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
@ApiModel("转人工预览统计请求")
public class SalesPreviewReq {

    @ApiModelProperty("时间类型")
    private Integer timeType;

    @ApiModelProperty("部门ID")
    private String deptId;

    @ApiModelProperty("成员ID")
    private String userId;

    @ApiModelProperty("是否来自移动端")
    private Integer fromMobile;
}
