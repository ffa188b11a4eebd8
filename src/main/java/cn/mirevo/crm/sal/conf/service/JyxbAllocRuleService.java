package cn.mirevo.crm.sal.conf.service;

import cn.mirevo.crm.sal.conf.service.dto.req.AllocRuleSetDeptReqDto;
import cn.mirevo.crm.sal.conf.service.dto.req.AllocRuleSetWeightReqDto;
import cn.mirevo.crm.sal.conf.service.dto.req.ChannelDeptWeightRespDto;
import cn.mirevo.crm.sal.conf.service.dto.req.DateExistReqDto;
import cn.mirevo.crm.sal.conf.service.dto.req.SpecialAllocRuleAddReqDto;
import cn.mirevo.crm.sal.conf.service.dto.req.SpecialAllocRuleDetailReqDto;
import cn.mirevo.crm.sal.conf.service.dto.req.SpecialAllocRuleListReqDto;
import cn.mirevo.crm.sal.conf.service.dto.req.SpecialDateAllocRuleModReqDto;
import cn.mirevo.crm.sal.conf.service.dto.req.SpecialDateAllocRuleSetWeightReqDto;
import cn.mirevo.crm.sal.conf.service.dto.resp.AllocRuleDeptResp;
import cn.mirevo.crm.sal.conf.service.dto.resp.SpecialRuleListRespDto;

import java.util.List;

/**
 * Allocation rules in two layers: a default department set with channel-department weights
 * (setDept, setWeight, detail), and special-date rules that carry their own weights
 * (specialRuleList through specialAllocRuleDetail). Both weight views return
 * ChannelDeptWeightRespDto lists, so default and special-date weights share one response shape.
 * isDateExist checks whether a special valid date is already present.
 */
public interface JyxbAllocRuleService {

    /**
     * 获取主部门列表
     * @return 部门详情列表
     */
    List<AllocRuleDeptResp> departments();

    /**
     * 设置部门
     *
     * @param req 请求参数
     */
    void setDept(AllocRuleSetDeptReqDto req);

    /**
     * 设置渠道部门权重
     *
     * @param reqList 请求参数
     */
    void setWeight(List<AllocRuleSetWeightReqDto> reqList);

    /**
     * 渠道权重详情列表
     *
     * @return 渠道权重详情
     */
    List<ChannelDeptWeightRespDto> detail();

    /**
     * 特殊日期规则列表
     * @param req 请求参数
     * @return 特殊日期规则列表响应
     */
    List<SpecialRuleListRespDto> specialRuleList(SpecialAllocRuleListReqDto req);

    /**
     * 添加特殊日期规则
     * @param addReqDto 请求参数
     */
    void addSpecialAllocRule(SpecialAllocRuleAddReqDto addReqDto);


    /**
     * 特殊生效日期是否已经存在
     * @param req 请求参数
     * @return true表示存在, false表示不存在
     */
    boolean isDateExist(DateExistReqDto req);

    /**
     * 修改特殊日期规则
     *
     * @param modReqDto 修改请求参数
     */
    void modSpecialAllocRule(SpecialDateAllocRuleModReqDto modReqDto);

    /**
     * 设置特殊日期规则渠道部门权重
     *
     * @param req 请求参数
     */
    void setSpecialAllocRuleWeight(SpecialDateAllocRuleSetWeightReqDto  req);

    /**
     * 特殊日期渠道权重详情列表
     *
     * @return 渠道权重详情
     */
    List<ChannelDeptWeightRespDto> specialAllocRuleDetail(SpecialAllocRuleDetailReqDto req);
}
