package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.resp.CrmProductLineResp;

import java.util.List;

/**
 * Every lookup takes bizId with the product line number or ID, so a key is always resolved within
 * one bizId. validateProductLineNum returns a String, not a boolean.
 */
public interface CrmProductLineService {

    /**
     * 根据业务id获取产品线列表
     * @param bizId bizId
     * @return 产品线列表
     */
    List<CrmProductLineResp> getListByBizId(Long bizId);

    /**
     * 根据产品线编号获取产品线
     * @param bizId bizId
     * @param productLineNum 产品线编号
     * @return 产品线
     */
    CrmProductLineResp getByNum(Long bizId, String productLineNum);

    /**
     * 根据产品线id获取产品线
     * @param bizId bizId
     * @param productLineId 产品线id
     * @return 产品线
     */
    CrmProductLineResp getById(Long bizId, Long productLineId);

    /**
     * 校验产品线编号是否存在
     * @param bizId bizId
     * @param productLineNum 产品线编号
     * @return null表示不存在
     */
    String validateProductLineNum(Long bizId, String productLineNum);
}
