/*
 * Declares user-driven lead operations. These are allocation, release by the owner or by a
 * department manager, and a query of the remaining library capacity. They also cover moving
 * temporary leads to private, binding, refreshing into the contract library and repairing
 * historical allocation owners and times.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.common.dto.conf.RemainLibCapacityDto;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.sal.leads.dto.DateDto;
import cn.mirevo.crm.sal.leads.dto.req.JyxbLeadsAllocReqDto;
import cn.mirevo.crm.sal.leads.dto.req.JyxbLeadsReleaseReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsBindReq;
import cn.mirevo.crm.sal.leads.dto.req.TempToPriReqDto;

public interface JyxbLeadsOperateService {

    /**
     * 线索分配
     * @param allocReq
     */
    void alloc(JyxbLeadsAllocReqDto allocReq);

    /**
     * 我的线索，主动释放的功能
     * @param releaseReq
     */
    void releaseMyLeads(JyxbLeadsReleaseReq releaseReq);

    /**
     * 部门经理下属成员线索管理放弃线索
     * @param releaseReq
     */
    void releaseDeptMgrLeads(JyxbLeadsReleaseReq releaseReq);

    /**
     * 获取总剩余可分配线索数
     * @return
     */
    RemainLibCapacityDto getRemainLibCapacity();

    /**
     * 临时线索转私海
     * @param tempToPriReq
     */
    void tempToPrivate(TempToPriReqDto tempToPriReq);

    /**
     * 绑定
     * @param bindReq
     */
    void bind(LeadsBindReq bindReq);

    /**
     * Takes the business ID as an Integer, while the other methods in these services use Long IDs.
     */
    void refreshToContractLib(LeadsLib leadsLib, Integer bizId);

    /**
     * 修复历史数据分配的归属人和时间
     * @param dateDto
     */
    void fixAllocData(DateDto dateDto);
}
