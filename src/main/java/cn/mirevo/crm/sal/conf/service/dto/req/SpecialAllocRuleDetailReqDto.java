package cn.mirevo.crm.sal.conf.service.dto.req;

import lombok.Data;

/**
 * 特殊日期渠道权重详情请求（JyxbAllocRuleService 尚无实现，调用方未使用任何字段）
 */
@Data
public class SpecialAllocRuleDetailReqDto {
}
