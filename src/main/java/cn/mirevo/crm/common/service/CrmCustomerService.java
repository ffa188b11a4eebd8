package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmCustomerIsAssociateReq;
import cn.mirevo.crm.common.service.dto.req.CrmCustomerReq;
import cn.mirevo.crm.common.service.dto.req.CrmGroupSendFilterQuery;
import cn.mirevo.crm.common.service.dto.req.CustomerAreaReq;
import cn.mirevo.crm.common.service.dto.resp.CrmCustomerInfoResp;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsStatisticsResp;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every method is scoped by a bizId, passed directly or carried in the request. The three
 * syncIsAssociate methods share one request type; isAssociate in it applies to the channel named
 * by the method: wework, mini program or official account.
 */
public interface CrmCustomerService {

    /**
     * 通过手机号获取关联的crm客户信息
     * @param bizId 业务方id
     * @param mobile 手机号
     * @return CrmCustomerInfoResp
     */
    CrmCustomerInfoResp getByMobile(Long bizId, String mobile);

    /**
     * 添加客户信息
     * @param req CrmCustomerReq
     * @return 是否成功
     */
    boolean add(CrmCustomerReq req);

    /**
     * 同步企微关联关系
     * 之前没有企微护关系(wwId为空)的，拿最早的弱关系
     * 之前就存在护关系(wwId不为空)，绑定强关系
     * @param customer req
     */
    void syncIsAssociateWework(CrmCustomerIsAssociateReq customer);

    /**
     * 同步小程序关联关系
     * @param req req
     */
    void syncIsAssociateMini(CrmCustomerIsAssociateReq req);

    /**
     * 同步公众号关联关系
     * @param req req
     */
    void syncIsAssociateOfficial(CrmCustomerIsAssociateReq req);

    /**
     * 员工在绑定时间段内新增的客户
     * @return 员工id -> 客户编号
     */
    Map<Long, List<String>> queryUserNewCustomer(Long bizId, String productLine, List<Long> userIds, Date bindStart, Date bindEnd);

    /**
     * 按省份统计线索
     * @param req 请求
     * @return 各省份的线索统计
     */
    List<CrmLeadsStatisticsResp> getLeadsAreaStatistics(CustomerAreaReq req);

    /**
     * 按线索类型筛选群发客户
     * @param query 筛选条件
     * @return 客户编号
     */
    Set<String> filterCustomerNumByLeadsTypes(CrmGroupSendFilterQuery query);
}
