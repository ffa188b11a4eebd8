package cn.mirevo.crm.jyxb.dto.req;

import java.util.Date;

import lombok.Data;

/**
 * 业绩明细查询请求：由 OrderPerformanceExportReq 按同名属性拷贝而来（BeanUtils.copyProperties）
 */
@Data
public class OrderPerformanceDetailReq {

    /**
     * 业绩归属时间（trade_time）起，含
     */
    private Date tradeTimeStart;

    /**
     * 业绩归属时间（trade_time）止，不含
     */
    private Date tradeTimeEnd;
}
