/*
 * Serializable per-area leads statistics row for one enterprise, giving business opportunity and
 * add-WeChat counts, with the add rate and total share held as preformatted strings.
 */
package cn.mirevo.crm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

@Data
public class CrmLeadsStatisticsResp implements Serializable {
    /**
     * A fixed version id keeps serialized instances compatible when this class is rebuilt.
     */
    private static final long serialVersionUID = -246001138641904369L;

    /**
     * 企业id
     */
    private Long bizId;

    /**
     * 地域名
     */
    private String areaName;

    /**
     * 地域code
     */
    private String areaCode;

    /**
     * 商机数
     */
    private Long customerCount;

    /**
     * 加微数
     */
    private Long addWechatCount;

    /**
     * 加微率
     */
    private String addWechatRate;

    /**
     * 总占比
     */
    private String totalRate;

}
