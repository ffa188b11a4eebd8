package cn.mirevo.crm.sal.conf.service.dto.resp;

import lombok.Data;

/**
 * 分配规则的部门（JyxbAllocRuleService 尚无实现，调用方未使用任何字段）
 */
@Data
public class AllocRuleDeptResp {
}
