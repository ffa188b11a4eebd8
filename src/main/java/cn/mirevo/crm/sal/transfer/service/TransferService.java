package cn.mirevo.crm.sal.transfer.service;

import cn.mirevo.crm.common.dto.conf.AllocRuleMatchResult;
import cn.mirevo.crm.common.dto.transfer.BindingReqDto;
import cn.mirevo.crm.common.dto.transfer.BindingToDeptLibReqDto;
import cn.mirevo.crm.common.dto.transfer.DeptLibBindingReqDto;
import cn.mirevo.crm.common.dto.transfer.ReleaseReqDto;
import cn.mirevo.crm.common.dto.transfer.TransferReqDto;
import cn.mirevo.crm.common.dto.transfer.UnbindingReqDto;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.sal.leads.dto.req.TempToPriReqDto;

import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;

import java.util.List;
import java.util.Map;

/**
 * Lead ownership operations. Lead ids are Strings throughout, while business, owner and department
 * ids are Longs. Methods that take CurrentUserInfo act for an operator. systemAlloc, systemRelease
 * and updateRemainReleaseDays take only a business and act without one. bindToDeptLib has two
 * overloads: one is driven by a request DTO, the other by binding records the caller has already
 * loaded. doAllocOneRule returns LeadsLib rows and also treats owner2Leads and ownerNames as
 * in-out maps. A caller applying several rules in turn can therefore pass the same maps to each
 * call.
 */
public interface TransferService {

    /**
     * 线索绑定
     *
     * @param bindingReqDto
     * @param userInfo
     */
    void binding(BindingReqDto bindingReqDto, CurrentUserInfo userInfo);

    /**
     * 临时线索转为私有线索
     *
     * @param leadsId
     * @param userInfo
     * @param tempToPriReqDto
     */
    void tempToPrivate(List<String> leadsId, CurrentUserInfo userInfo, TempToPriReqDto tempToPriReqDto);

    /**
     * 单个线索转为客户
     *
     * @param bindingInfo
     * @param clean
     */
    void toContract(LeadsBindingInfo bindingInfo, boolean clean);

    /**
     * 线索放弃
     *
     * @param leadsIdList
     * @param userInfo
     * @return
     */
    List<AbandonLib> leadsDiscard(List<String> leadsIdList, String reason, CurrentUserInfo userInfo);

    /**
     * 线索绑定到部门线索库
     *
     * @param deptLibBindingReqDto
     * @param userInfo
     */
    void deptLibBinding(DeptLibBindingReqDto deptLibBindingReqDto, CurrentUserInfo userInfo);

    /**
     * 释放线索
     *
     * @param releaseReqDto
     * @param user
     */
    void release(ReleaseReqDto releaseReqDto, CurrentUserInfo user);

    /**
     * 转入转出
     *
     * @param transferReqDto
     * @param userInfo
     */
    void transfer(TransferReqDto transferReqDto, CurrentUserInfo userInfo);

    /**
     * 线索解绑
     *
     * @param unbindingReqDto
     * @param userInfo
     */
    void unbinding(UnbindingReqDto unbindingReqDto, CurrentUserInfo userInfo);

    /**
     * 系统自动分配线索
     * @param bizId 商户id
     * @param leadsId 线索ids
     * @param bindingType 线索掉入类型
     */
    void systemAlloc(Long bizId, String leadsId, Long bindingType);

    /**
     * 系统定时释放线索
     * @param bizSimpleDto 商户
     */
    void systemRelease(BizSimpleDto bizSimpleDto);

    /**
     * 更新掉入公海剩余释放时间
     * @param bizId
     */
    void updateRemainReleaseDays(Long bizId);

    /**
     * 置入租户库
     * @param param
     * @param user
     */
    void bindToDeptLib(BindingToDeptLibReqDto param, CurrentUserInfo user);

    /**
     * 多个线索置入租户库
     * @param userInfo
     * @param exist
     * @param leadsDeptId
     */
    void bindToDeptLib(CurrentUserInfo userInfo, List<LeadsBindingInfo> exist, Long leadsDeptId);

    /**
     * 执行一条分配规则
     * @param bizId
     * @param leadsId
     * @param ruleType
     * @param allocRuleMatchResult
     * @param leadsList
     * @param owner2Leads 底下这两个集合是需要更新的
     * @param ownerNames
     */
    List<LeadsLib> doAllocOneRule(Long bizId,
                         String leadsId,
                         Long ruleType,
                         AllocRuleMatchResult allocRuleMatchResult,
                         List<LeadsLib>leadsList,
                         Map<Long, List<String>> owner2Leads,
                         Map<Long, String> ownerNames);
}
