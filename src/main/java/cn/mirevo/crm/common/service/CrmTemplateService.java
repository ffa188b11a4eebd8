package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmLeadsConfBaseResp;
import cn.mirevo.crm.common.service.dto.req.CrmTemplateReq;

import java.util.List;

/**
 * 自定义字段模板生成服务
 */
public interface CrmTemplateService {

    /**
     * 获取客户信息更新模板的下载地址，销售线的自定义字段有变化时重新生成模板
     * @param req 业务方、企业、销售线编号、操作人
     * @return 模板文件地址，销售线不存在时为空字符串
     */
    String getCustomerUpdateTemplateUrl(CrmTemplateReq req);

    /**
     * 获取导入模板的表头字段
     * @param bizId 业务方id
     * @param productLineId 销售线id
     * @return 表头字段列表
     */
    List<CrmLeadsConfBaseResp> getHeaders(Long bizId, Long productLineId);
}
