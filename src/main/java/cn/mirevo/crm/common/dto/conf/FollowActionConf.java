/*
 * Stores which follow-up actions are enabled, each as an int flag where 0 means off and 1 means
 * on, in a Lombok data object with both constructors and a builder.
 */
package cn.mirevo.crm.common.dto.conf;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ApiModel("跟进动作设置")
public class FollowActionConf {

    @ApiModelProperty(value = "主动跟进：0=false，1=true")
    private int activeFollow;

    /**
     * Lombok derives the accessors getCall and setCall from this field's name.
     */
    @ApiModelProperty(value = "外呼：0=false，1=true")
    private int call;

    @ApiModelProperty(value = "短信：0=false，1=true")
    private int sms;

    @ApiModelProperty(value = "企业微信单聊：0=false，1=true")
    private int weworkChat;
}
