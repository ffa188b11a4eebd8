/*
 * Query for looking up a business's leads by corp, product line, lead number, name, one or two
 * mobiles, or a list of mobiles.
 */
package cn.mirevo.crm.common.service.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 线索查询请求
 */
@Data
public class CrmLeadsInfoReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 企业编码
     */
    private String corpId;

    /**
     * 业务方id
     */
    private Long bizId;

    /**
     * 销售线id
     */
    private Long productLineId;

    /**
     * 线索编号
     */
    private String leadsNum;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 手机号1
     */
    private String mobile1;

    /**
     * 客户名称
     */
    private String name;

    /**
     * 手机号列表
     */
    private List<String> mobiles;

    /**
     * Only bizId is required, so any other criterion may be null and no lookup key beyond bizId
     * can be assumed to be present.
     */
    public void validate() {
        Preconditions.checkArgument(bizId != null, "bizId is null");
    }
}
