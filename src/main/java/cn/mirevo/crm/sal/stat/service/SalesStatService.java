package cn.mirevo.crm.sal.stat.service;

import cn.mirevo.crm.sal.stat.dto.req.SalesPreviewReq;
import cn.mirevo.crm.sal.stat.dto.req.SalesStateReq;
import cn.mirevo.crm.sal.stat.dto.resp.RankResp;
import cn.mirevo.crm.sal.stat.dto.resp.StatResp;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Statistics for sales hand-offs to human agents. Every method except doSalesStat takes the
 * business id as its own argument; doSalesStat carries its scope inside the request object.
 */
public interface SalesStatService {

    /**
     * 转人工预览统计接口
     *
     * @param bizId
     * @param req
     * @return
     */
    Map<Integer, Long> salesPreview(Long bizId, SalesPreviewReq req);

    /**
     * 销售转人工业绩排名
     *
     * @param bizId
     * @param rankType
     * @param size
     */
    List<RankResp> rank(Long bizId, Integer rankType, Integer size);

    /**
     * 销售转人工数据统计
     *
     * @param startTime
     * @param endTime
     * @param bizId
     * @param ownerIds
     */
    List<StatResp> getStatResp(Date startTime, Date endTime, Long bizId, Set<Long> ownerIds);

    /**
     * 统计销售转人工数据
     *
     * @param bizId
     * @param statDate
     */
    void stat(Long bizId, Date statDate);

    /**
     * 销售转人工数据统计
     *
     * @param req
     */
    List<StatResp> doSalesStat(SalesStateReq req);
}
