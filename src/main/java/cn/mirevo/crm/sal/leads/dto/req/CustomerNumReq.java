/*
 * Request body that carries a customer identifier with optional product line, tag lists, source,
 * contact, area and related fields. Lombok supplies the accessors, and each field stays null
 * unless the JSON sets it.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import com.fasterxml.jackson.annotation.JsonAlias;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;

@Data
public class CustomerNumReq {

    /**
     * When reading JSON, Jackson accepts any of the keys id, num or customerNum into this field,
     * while written JSON still uses the name customerNum.
     */
    @ApiModelProperty("客户ID")
    @JsonAlias(value = { "id", "num", "customerNum" })
    private String customerNum;

    @ApiModelProperty("销售线ID")
    private String productLineNum;

    @ApiModelProperty("标签id")
    private List<String> tagIds;

    @ApiModelProperty("标签id")
    private List<String> addWeworkTagIds;

    @ApiModelProperty("标签id")
    private List<String> rmWeworkTagIds;

    @ApiModelProperty("来源")
    private String source;

    @ApiModelProperty("weworkUserId")
    private String weworkUserId;

    private String name;

    private Integer gender;

    private String mobile1;

    private String mobile2;

    private String partMobile;

    private String area;

    private String mainNum;


}
