/** Stand-in for the maker's customer center (cn.mirevo.customer.center): customer tags; written from how this code uses it. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.AttachTagReq;
import cn.mirevo.customer.center.dto.req.BatchSetTagReq;
import cn.mirevo.customer.center.dto.req.IdAndNameDto;
import cn.mirevo.customer.center.dto.req.SetTagReq;

import java.util.List;

/**
 * 客户标签服务（按产品线）
 */
public interface CcCustomerTagService {

    /**
     * 设置客户在产品线上的标签（覆盖）
     */
    void setTags(SetTagReq req);

    /**
     * 批量设置标签
     */
    void batchSetTags(BatchSetTagReq req);

    /**
     * 给客户加减标签
     */
    void attachTag(AttachTagReq req);

    /**
     * 客户的标签（不传产品线时取全部产品线）
     */
    List<IdAndNameDto> getTags(SetTagReq req);

    /**
     * 把旧客户的标签转到主客户
     */
    void transferCustomerTag(Long bizId, String mainCustomerNum, List<String> oldCustomerNums);
}
