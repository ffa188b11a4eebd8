/*
 * Request for rule sorting that carries rule numbers as an ordered list; Lombok generates
 * accessors, constructors and a builder.
 */
package cn.mirevo.crm.common.dto.conf.req;

import io.swagger.annotations.ApiModel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@ApiModel("规则排序模型")
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RuleSortReq {

    private List<String> ruleNums;
}
