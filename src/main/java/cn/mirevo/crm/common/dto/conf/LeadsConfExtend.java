/*
 * Holds the twenty generic string columns p1 to p20 of a lead, plus an immutable list of their
 * names in slot order. Index i of extendFields names the field "p" + (i+1). Base fields fill slots
 * from index 0 upward and business fields fill them from index 19 downward. For example, the third
 * business field gets index 17, which is "p18".
 */
package cn.mirevo.crm.common.dto.conf;

import com.google.common.collect.ImmutableList;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

/**
 * 线索扩展字段（对应 leads_lib 的 p1~p20 列，业务字段配置时依次占用）
 */
@ApiModel("线索扩展字段")
@Data
public class LeadsConfExtend {

    /**
     * 所有扩展字段名，基础字段从前往后占用，业务字段从后往前占用
     */
    public static final List<String> extendFields = ImmutableList.of(
            "p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8", "p9", "p10",
            "p11", "p12", "p13", "p14", "p15", "p16", "p17", "p18", "p19", "p20");

    /**
     * Each pN here must match entry N-1 of extendFields, so adding or renaming one means changing
     * the list in the same order.
     */
    @ApiModelProperty("扩展字段1")
    private String p1;
    @ApiModelProperty("扩展字段2")
    private String p2;
    @ApiModelProperty("扩展字段3")
    private String p3;
    @ApiModelProperty("扩展字段4")
    private String p4;
    @ApiModelProperty("扩展字段5")
    private String p5;
    @ApiModelProperty("扩展字段6")
    private String p6;
    @ApiModelProperty("扩展字段7")
    private String p7;
    @ApiModelProperty("扩展字段8")
    private String p8;
    @ApiModelProperty("扩展字段9")
    private String p9;
    @ApiModelProperty("扩展字段10")
    private String p10;
    @ApiModelProperty("扩展字段11")
    private String p11;
    @ApiModelProperty("扩展字段12")
    private String p12;
    @ApiModelProperty("扩展字段13")
    private String p13;
    @ApiModelProperty("扩展字段14")
    private String p14;
    @ApiModelProperty("扩展字段15")
    private String p15;
    @ApiModelProperty("扩展字段16")
    private String p16;
    @ApiModelProperty("扩展字段17")
    private String p17;
    @ApiModelProperty("扩展字段18")
    private String p18;
    @ApiModelProperty("扩展字段19")
    private String p19;
    @ApiModelProperty("扩展字段20")
    private String p20;
}
