package cn.mirevo.crm.dal.dto;

import java.util.Collection;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * NOTE: 传递参数使用
 */
@EqualsAndHashCode(callSuper = true)
@Data
@ToString
public class LeadsDeptQueryDto extends LeadsPublicQueryDto {

    /**
     * 导入任务名称
     */
    private String importTaskName;

    /**
     * 所属部门
     */
    private Collection<Long> deptIds;

}
