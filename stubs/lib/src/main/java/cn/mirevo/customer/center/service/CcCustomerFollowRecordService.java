/** Stand-in for the maker's customer center (cn.mirevo.customer.center): follow records of customers; written from how this code uses it. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.follow.FollowQueryParams;
import cn.mirevo.customer.center.dto.req.follow.FollowReq;
import cn.mirevo.customer.center.dto.resp.FollowListResp;
import cn.mirevo.customer.center.dto.resp.FollowResp;

import java.util.List;
import java.util.Map;

/**
 * 客户跟进记录服务
 */
public interface CcCustomerFollowRecordService {

    /**
     * 新增跟进记录
     */
    void add(FollowReq req);

    /**
     * 批量新增跟进记录，记录上没有的商户和来源取参数
     */
    void addBatch(Long bizId, String source, List<FollowReq> reqs);

    /**
     * 一个客户的跟进记录，按跟进时间倒序分页
     */
    FollowListResp list(FollowQueryParams params);

    /**
     * 多个客户的跟进记录：客户编号 -> 跟进记录（跟进时间倒序）
     */
    Map<String, List<FollowResp>> listBatch(FollowQueryParams params);

    /**
     * 把旧客户的跟进记录归到主客户
     */
    void mergeFollowRecord(Long bizId, String mainCustomerNum, List<String> oldCustomerNums);
}
