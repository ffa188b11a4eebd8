/*
 * Request for the external constants, with an optional list of type codes and a check of those
 * codes before the query.
 */
package cn.mirevo.crm.common.dto.jyxb;

import cn.mirevo.crm.common.enums.JYXBConstantType;

import com.google.common.base.Preconditions;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

@ApiModel("家有学霸常量查询参数")
@Data
public class AllConstantReq {

    /**
     * @see JYXBConstantType
     */
    @ApiModelProperty("常量类型：1年级 2科目 3学生来源 4老师来源，为空时查询全部")
    private List<Integer> types;

    /**
     * A null list passes, meaning all types, and so does an empty list. Each element must be
     * non-null and known to JYXBConstantType.
     */
    public void validate() {
        if (types != null) {
            for (Integer type : types) {
                // Preconditions throws IllegalArgumentException. For [1, null] the message ends
                // with "null", because string concatenation prints the null element.
                Preconditions.checkArgument(type != null && JYXBConstantType.getByType(type) != null,
                        "不合法的常量类型:" + type);
            }
        }
    }
}
