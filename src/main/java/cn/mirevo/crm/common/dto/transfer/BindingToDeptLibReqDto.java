package cn.mirevo.crm.common.dto.transfer;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 按部门流转到某个部门
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BindingToDeptLibReqDto {

    /**
     * 待流转的线索
     */
    private List<Long> leadsIds;

    /**
     * 目标部门id
     */
    private Long toDeptId;

    /**
     * 业务线id
     */
    private Long bizId;


    /**
     * 待流转线索的来源库
     */
    private Integer fromLeadsType;

}
