/*
 * Request to tag a lead: it carries the business, corp, product line, lead id and mobile alongside
 * the list of tag ids, and a saveLog of 1 asks for a customer activity entry.
 */
package cn.mirevo.crm.common.service.dto.req;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 线索打标签请求
 */
@Data
public class CrmLeadsTagReq implements Serializable {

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
     * 销售线id
     */
    private Long productLineId;

    /**
     * 线索id
     */
    private Long leadsId;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 标签id
     */
    private List<String> tags;

    /**
     * 是否记录客户动态：1=记录
     */
    private Integer saveLog;
}
