package cn.mirevo.crm.sal.conf.service.dto.resp;

import lombok.Data;

/**
 * 特殊日期分配规则列表项（JyxbAllocRuleService 尚无实现，调用方未使用任何字段）
 */
@Data
public class SpecialRuleListRespDto {
}
