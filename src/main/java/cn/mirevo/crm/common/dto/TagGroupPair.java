/*
 * Serializable pair of a tag-group id and a tag id, both strings.
 */
package cn.mirevo.crm.common.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Data;

/**
 * 标签组ID-标签明细ID（也用在 RPC 请求中，需可序列化）
 */
@ApiModel("标签组和标签")
@Data
public class TagGroupPair implements Serializable {

    /**
     * Fixed so that serialized instances stay readable across builds.
     */
    private static final long serialVersionUID = 1L;

    @ApiModelProperty("标签组ID")
    private String groupId;

    @ApiModelProperty("标签明细ID")
    private String tagId;
}
