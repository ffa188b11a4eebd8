package cn.mirevo.crm.sal.conf.service.dto.req;

import lombok.Data;

/**
 * 渠道部门权重详情（JyxbAllocRuleService 尚无实现，调用方未使用任何字段）
 */
@Data
public class ChannelDeptWeightRespDto {
}
