package cn.mirevo.crm.common.service.dto.req;

import java.io.Serializable;

import lombok.Data;

/**
 * 业绩明细导出请求（按同名属性拷贝到 OrderPerformanceDetailReq，目前调用方未读写任何字段）
 */
@Data
public class OrderPerformanceExportReq implements Serializable {

    private static final long serialVersionUID = 1L;
}
