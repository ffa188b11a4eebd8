package cn.mirevo.crm.sal.conf.service.dto.req;

import lombok.Data;

/**
 * 渠道部门权重设置请求（JyxbAllocRuleService 尚无实现，调用方未使用任何字段）
 */
@Data
public class AllocRuleSetWeightReqDto {

    /**
     * 参数校验：目前没有需要校验的字段
     */
    public void validateParams() {
    }
}
