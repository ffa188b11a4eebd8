/*
 * Request for the customer-info update template, scoped by business, corp, product line and
 * operator.
 */
package cn.mirevo.crm.common.service.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 客户信息更新模板请求
 */
@Data
public class CrmTemplateReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 业务方id
     */
    private Long bizId;

    /**
     * 企业编码
     */
    private String corpId;

    /**
     * 销售线编号
     */
    private String productLineId;

    /**
     * 操作人id
     */
    private Long operatorId;

    /**
     * Rejects a null bizId and a null, empty or whitespace-only corpId or productLineId;
     * operatorId is not checked. productLineId is a String here, so "  " fails while "0" passes.
     */
    public void validateParams() {
        Preconditions.checkArgument(bizId != null, "bizId 不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId 不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(productLineId), "productLineId 不能为空");
    }
}
