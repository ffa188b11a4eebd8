package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.ChannelDataReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.req.CrmModMobileReq;
import cn.mirevo.crm.common.service.dto.req.LeadsStatisticsReq;
import cn.mirevo.crm.common.service.dto.req.MobileCustomerDataReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.crm.common.service.dto.resp.LeadsChannelDataResp;
import cn.mirevo.crm.common.service.dto.resp.MobileCustomerDataResp;

import java.util.List;
import java.util.Map;

/**
 * Lead lookups take CrmLeadsInfoReq, whose own check covers bizId only. Note that
 * existMobileOrNameByLeadsNum returns true when the mobile or name is absent, which reads the
 * opposite way to its name.
 */
public interface CrmLeadsService {

    /**
     * 获取157Leads
     * @param req CrmLeadsInfoReq
     * @return CrmLeadsInfoResp
     */
    CrmLeadsInfoResp getLeads(CrmLeadsInfoReq req);

    /**
     * 批量获取157Leads
     * @param req CrmLeadsInfoReq
     * @return List CrmLeadsInfoResp
     */
    List<CrmLeadsInfoResp> getLeadsList(CrmLeadsInfoReq req);

    /**
     * 添加线索信息
     * @param req CrmLeadsReq
     * @return CrmLeadsInfoResp
     */
    CrmLeadsInfoResp addLeads(CrmLeadsReq req);

    /**
     * 转移SCRM线索, 当SCRM线索绑定906已经存在时，只覆盖wxId,其他字段不覆盖
     * @param req 线索请求
     */
    void modScrmLeads(CrmLeadsReq req);

    /**
     * 修改广告线索, 当广告线索绑定906已经存在时，只覆盖adId,其他字段不覆盖
     * @param req 线索请求
     */
    void modAdLeads(CrmLeadsReq req);
    /**
     * LEADS手机号批量变更
     * @param req 变更信息(只有哪些企业有变更手机号功能需要用该接口)
     */
    void modMobiles(CrmModMobileReq req);

    /**
     * 检查是否手机号存在线索中
     * @param req 产品线ID，手机号
     * @return true存在, 否则不存在
     */
    boolean exists(CrmLeadsInfoReq req);

    /**
     * 返回分配目标
     * sales开启goodsId的渠道管理，通过goodsIds获取goodsId是配置的渠道对应的渠道名称
     * @param bizId 业务方id
     * @param corpId 企业编码
     * @param goodsIds 产品ID列表
     * @return key: goodsId, val: target
     */
    Map<String, String> getAllocTarget(Long bizId, String corpId, List<String> goodsIds);

    /**
     * 判断159的手机号或者名字，反查158集合的手机号是否存在
     * @param req 产品线Id,线索编号
     * @return true 158上不存在手机号或者名字，false 存在
     */
    boolean existMobileOrNameByLeadsNum(CrmLeadsInfoReq req);

    /**
     * 获取该客服绑定的线索数
     * @param req 绑定的客服的信息以及时间
     * @return 客服绑定线索的统计列表
     */
    List<CrmLeadsInfoResp> countLeadsByBindUserId(LeadsStatisticsReq req);

    /**
     * Looks up the binding info of leads by the mobile fields in the request. Every other lookup
     * field is optional at the request level.
     */
    List<CrmLeadsInfoResp> queryBindInfoByMobile(CrmLeadsInfoReq req);

    /**
     * 根据时间区间统计新增线索量和加微量
     */
    MobileCustomerDataResp getMobileCustomerDataByTime(MobileCustomerDataReq req);

    /**
     * 根据时间区间统计渠道数据：线索量、回访量、加微量、签单量
     */
    List<LeadsChannelDataResp> getChannelData(ChannelDataReq req);
}
