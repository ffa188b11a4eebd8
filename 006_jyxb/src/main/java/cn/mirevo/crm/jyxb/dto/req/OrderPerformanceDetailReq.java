package cn.mirevo.crm.jyxb.dto.req;

import lombok.Data;

/**
 * 业绩明细查询请求：由 OrderPerformanceExportReq 按同名属性拷贝而来（BeanUtils.copyProperties），
 * 目前调用方未读写任何字段
 */
@Data
public class OrderPerformanceDetailReq {
}
