/*
 * Row model for the release record list, made of flat strings apart from the bind user list, the
 * tag list and the refresh time.
 */
package cn.mirevo.crm.sal.leads.dto.resp;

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
@ApiModel("释放记录列表信息")
public class ReleaseLeadsListDto {

    @ApiModelProperty("所在库记录ID")
    private String id;
    @ApiModelProperty("客户名称")
    private String name;
    @ApiModelProperty("手机号")
    private String mobile;
    private String mobile1;
    private String mobile2;
    private String mobile3;
    private String mobile4;
    @ApiModelProperty("所在城市")
    private String area;
    @ApiModelProperty("数据渠道")
    private String channelName;
    @ApiModelProperty("录入人")
    private String importUserName;
    /**
     * bindUsers is a list, so one released row can show several binders.
     */
    @ApiModelProperty("绑定人")
    private List<String> bindUsers;
    @ApiModelProperty("销售线")
    private String productLineName;
    private String productLineNum;
    @ApiModelProperty("客户阶段")
    private String stage;
    @ApiModelProperty("客户标签")
    private List<String> tags;
    /**
     * sourceType is a plain String here, unlike the EnumSourceConstant in ContractLeadsListDto.
     */
    @ApiModelProperty("录入方式")
    private String sourceType;
    /**
     * lastRefreshTime is a Long, while ContractLeadsListDto holds the same field as a Date.
     */
    @ApiModelProperty("最新刷新时间")
    private Long lastRefreshTime;
    private String customerNum;
}
