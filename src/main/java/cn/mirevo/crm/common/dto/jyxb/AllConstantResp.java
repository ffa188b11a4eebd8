/*
 * Response holding one list of id-name pairs for each constant category: grade, subject, student
 * source and teacher source.
 */
package cn.mirevo.crm.common.dto.jyxb;

import com.kuaike.common.dto.resp.IdAndNameDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

@ApiModel("家有学霸常量")
@Data
public class AllConstantResp {

    @ApiModelProperty("年级")
    private List<IdAndNameDto> grade;

    @ApiModelProperty("科目")
    private List<IdAndNameDto> subject;

    @ApiModelProperty("学生来源")
    private List<IdAndNameDto> studentSource;

    @ApiModelProperty("老师来源")
    private List<IdAndNameDto> teacherSource;
}
