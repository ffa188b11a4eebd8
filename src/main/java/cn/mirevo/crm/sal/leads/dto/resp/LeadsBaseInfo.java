/*
 * Holds a lead's basic profile for both viewing and editing, with business fields kept as a loose
 * map. getCustomFieldAndVal turns that map into string pairs, dropping null values, for callers
 * that need text only.
 */
package cn.mirevo.crm.sal.leads.dto.resp;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;

import com.google.common.collect.Maps;
import com.kuaike.scrm.common.service.dto.resp.WeworkContactResp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

/**
 * 线索/客户基础信息(查询与修改共用)
 */
@Data
@ApiModel("线索基础信息")
public class LeadsBaseInfo {

    /**
     * 线索编号
     */
    private String num;

    /**
     * 客户编号
     */
    private String customerId;

    /**
     * 客户中心客户ID
     */
    private String customerNum;

    /**
     * 销售线编号
     */
    private String productLineNum;

    @ApiModelProperty("客户名称")
    private String name;

    @ApiModelProperty("手机号")
    private String mobile;

    @ApiModelProperty("电话1")
    private String mobile1;

    @ApiModelProperty("电话2")
    private String mobile2;

    @ApiModelProperty("电话3")
    private String mobile3;

    @ApiModelProperty("电话4")
    private String mobile4;

    @ApiModelProperty("身份证号")
    private String idNum;

    @ApiModelProperty("所在城市")
    private StrIdAndNameDto area;

    /**
     * gender is an Integer code here, whereas ContractLeadsListDto holds gender as a String.
     */
    @ApiModelProperty("性别")
    private Integer gender;

    @ApiModelProperty("QQ")
    private String qq;

    @ApiModelProperty("微信")
    private String wechat;

    @ApiModelProperty("邮箱")
    private String mail;

    @ApiModelProperty("年龄")
    private Integer age;

    @ApiModelProperty("学历")
    private String education;

    @ApiModelProperty("毕业院校")
    private String graduated;

    @ApiModelProperty("专业")
    private String major;

    /**
     * 关联的企微客户
     */
    private List<WeworkContactResp> contacts;

    /**
     * 业务信息(字段名 -> 值), 修改时提交
     */
    private Map<String, Object> businessInfo;

    /**
     * 业务信息中有值的字段(字段名 -> 字符串值)
     */
    public Map<String, String> getCustomFieldAndVal() {
        // A fresh HashMap is built on each call, so callers may change the result without touching
        // businessInfo.
        Map<String, String> result = Maps.newHashMap();
        // A null or empty businessInfo gives an empty map, never null.
        if (MapUtils.isEmpty(businessInfo)) {
            return result;
        }
        businessInfo.forEach((key, value) -> {
            // Entries whose value is null are left out and the rest go through String.valueOf; for
            // example {p1=3, p2=null, p3=true} yields {p1="3", p3="true"}.
            if (value != null) {
                result.put(key, String.valueOf(value));
            }
        });
        return result;
    }
}
