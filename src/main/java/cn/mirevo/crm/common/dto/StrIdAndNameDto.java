package cn.mirevo.crm.common.dto;

import io.swagger.annotations.ApiModel;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 编号 + 名称
 */
@ApiModel("编号和名称")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StrIdAndNameDto {

    /** 编号 */
    private String id;

    /** 名称 */
    private String name;
}
