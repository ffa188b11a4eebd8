package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.OrderPerformanceExportReq;
import cn.mirevo.crm.common.service.dto.resp.OrderPerformanceExportResp;

import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.List;

/**
 * crm订单明细导出
 */
public interface CrmOrderPerformanceDetailExportService {

    /**
     * 订单明细导出
     */
    List<OrderPerformanceExportResp> exportList(CurrentUserInfo currentUserInfo, OrderPerformanceExportReq req);

}
