/*
 * Carries the fields of one hand-entered lead, bound from a JSON request body by Jackson and
 * described in the Swagger docs. Lombok's @Data generates the getters, setters, equals, hashCode
 * and toString, so the class holds no logic of its own. Any field absent from the JSON stays null,
 * including the Integer and List fields.
 */
package cn.mirevo.crm.sal.imports.dto.req;

import com.fasterxml.jackson.annotation.JsonAlias;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;

@ApiModel("手工录入线索")
@Data
public class RawLeadsAddReq {
    /**
     * The required flag only marks the Swagger docs; nothing in this class rejects a request that
     * lacks a name or mobile.
     */
    @ApiModelProperty(value = "姓名", required = true)
    private String name;

    @ApiModelProperty(value = "手机号", required = true)
    private String mobile;

    /**
     * Spare numbers besides mobile; each one is optional and set independently of the others.
     */
    @ApiModelProperty("备用手机号1")
    private String mobile1;

    @ApiModelProperty("备用手机号2")
    private String mobile2;

    @ApiModelProperty("备用手机号3")
    private String mobile3;

    @ApiModelProperty("备用手机号4")
    private String mobile4;

    @ApiModelProperty(value = "销售线ID", required = true)
    @JsonAlias("product_line_id")
    private String productLineId;

    @ApiModelProperty("身份证号")
    @JsonAlias(value = "id_num")
    private String idNum;

    @ApiModelProperty("所属区域ID")
    @JsonAlias(value = "area_id")
    private String areaId;

    /**
     * allowableValues only documents 0, 1 and 2; Jackson still binds any integer or null here.
     */
    @ApiModelProperty(value = "性别,0-未定义，1-男性，2-女性", dataType = "int", allowableValues = "0,1,2")
    private Integer gender;

    @ApiModelProperty("QQ")
    private String qq;

    @ApiModelProperty("微信")
    private String wechat;

    @ApiModelProperty("邮箱")
    private String mail;

    @ApiModelProperty(value = "年龄", dataType = "int")
    private Integer age;

    @ApiModelProperty("渠道ID")
    @JsonAlias("channel_id")
    private String channelId;

    @ApiModelProperty("市场/推广人ID")
    @JsonAlias("market_user_id")
    private String marketUserId;

    @ApiModelProperty("备注")
    private String remark;

    @ApiModelProperty("学历")
    private String education;

    @ApiModelProperty("毕业院校")
    private String graduated;

    @ApiModelProperty("专业")
    private String major;

    /**
     * Stays null, not an empty list, when the JSON omits this key.
     */
    @ApiModelProperty("客户标签ID")
    private List<String> tagIds;

    @ApiModelProperty("用户id")
    private String userId;

    @ApiModelProperty("库类型")
    private Integer leadsType;

    /**
     * p1 to p20 are plain strings, and this class gives none of them a fixed meaning.
     */
    @ApiModelProperty("自定义字段1")
    private String p1;

    @ApiModelProperty("自定义字段2")
    private String p2;

    @ApiModelProperty("自定义字段3")
    private String p3;

    @ApiModelProperty("自定义字段4")
    private String p4;

    @ApiModelProperty("自定义字段5")
    private String p5;

    @ApiModelProperty("自定义字段6")
    private String p6;

    @ApiModelProperty("自定义字段7")
    private String p7;

    @ApiModelProperty("自定义字段8")
    private String p8;

    @ApiModelProperty("自定义字段9")
    private String p9;

    @ApiModelProperty("自定义字段10")
    private String p10;

    @ApiModelProperty("自定义字段11")
    private String p11;

    @ApiModelProperty("自定义字段12")
    private String p12;

    @ApiModelProperty("自定义字段13")
    private String p13;

    @ApiModelProperty("自定义字段14")
    private String p14;

    @ApiModelProperty("自定义字段15")
    private String p15;

    @ApiModelProperty("自定义字段16")
    private String p16;

    @ApiModelProperty("自定义字段17")
    private String p17;

    @ApiModelProperty("自定义字段18")
    private String p18;

    @ApiModelProperty("自定义字段19")
    private String p19;

    @ApiModelProperty("自定义字段20")
    private String p20;

}
