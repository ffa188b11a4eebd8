/*
 * Time window for exporting performance details, inclusive at tradeTimeStart and exclusive at
 * tradeTimeEnd, so one whole day is [00:00, next day 00:00).
 */
package cn.mirevo.crm.common.service.dto.req;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 业绩明细导出请求（按同名属性拷贝到 OrderPerformanceDetailReq）
 */
@Data
public class OrderPerformanceExportReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 业绩归属时间起，含
     */
    private Date tradeTimeStart;

    /**
     * 业绩归属时间止，不含
     */
    private Date tradeTimeEnd;
}
