/*
 * Builds the request for one global_lib row, which links a lead to its record in one of five
 * source tables. Each toReq overload copies bizId, num, the lead id and the audit columns from its
 * entity. It writes that table's fixed name into tbName and puts the entity id both in tbId and in
 * the one join field for that table, leaving the other four join fields null. toReq never calls
 * validate, so checking is a separate step.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import java.util.Date;

/**
 * 全局联动表(global_lib)新增/更新参数: 一条记录对应线索在某个库表中的一条记录
 */
@Data
public class GlobalLibReq {

    private Long bizId;

    /**
     * 来源表名
     */
    private String tbName;

    /**
     * 来源表主键
     */
    private Long tbId;

    /**
     * 来源记录编号
     */
    private String num;

    /**
     * 线索库id
     */
    private Long leadsId;

    /**
     * Each toReq overload sets exactly one of these five join ids, always equal to tbId; for
     * example toReq(PublicLib) on a row with id 7 yields tbId 7 and joinPublicLibId 7, with the
     * rest null.
     */
    private Long joinDeptLibId;

    private Long joinPublicLibId;

    private Long joinAbandonLibId;

    private Long joinRawLeadsLibId;

    private Long joinLeadsBindingInfoId;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    /**
     * 只有线索、未落在任何库表中的请求（LeadsToEsServiceImp.doInsert 合并出的）不带表，无可校验
     */
    public void validate() {
        // A blank tbName marks a lead-only request, so the method returns without checking bizId,
        // num or leadsId, even if they are null.
        if (StringUtils.isBlank(tbName)) {
            return;
        }
        // Preconditions stops at the first failing check and throws IllegalArgumentException with
        // that message; tbId and the join ids are not checked.
        Preconditions.checkArgument(bizId != null, "bizId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(tbName), "tbName不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num不能为空");
        Preconditions.checkArgument(leadsId != null, "leadsId不能为空");
    }

    public static GlobalLibReq toReq(RawLeadsLib lib) {
        GlobalLibReq req = new GlobalLibReq();
        req.setBizId(lib.getBizId());
        req.setTbName("raw_leads_lib");
        req.setTbId(lib.getId());
        req.setNum(lib.getNum());
        // The raw table exposes its lead link as leadsLibId, while the other four entities use
        // leadsId; both end up in leadsId here.
        req.setLeadsId(lib.getLeadsLibId());
        req.setJoinRawLeadsLibId(lib.getId());
        req.setCreateBy(lib.getCreateBy());
        req.setCreateTime(lib.getCreateTime());
        req.setUpdateBy(lib.getUpdateBy());
        req.setUpdateTime(lib.getUpdateTime());
        return req;
    }

    public static GlobalLibReq toReq(PublicLib lib) {
        GlobalLibReq req = new GlobalLibReq();
        req.setBizId(lib.getBizId());
        req.setTbName("public_lib");
        req.setTbId(lib.getId());
        req.setNum(lib.getNum());
        req.setLeadsId(lib.getLeadsId());
        req.setJoinPublicLibId(lib.getId());
        req.setCreateBy(lib.getCreateBy());
        req.setCreateTime(lib.getCreateTime());
        req.setUpdateBy(lib.getUpdateBy());
        req.setUpdateTime(lib.getUpdateTime());
        return req;
    }

    public static GlobalLibReq toReq(AbandonLib lib) {
        GlobalLibReq req = new GlobalLibReq();
        req.setBizId(lib.getBizId());
        req.setTbName("abandon_lib");
        req.setTbId(lib.getId());
        req.setNum(lib.getNum());
        req.setLeadsId(lib.getLeadsId());
        req.setJoinAbandonLibId(lib.getId());
        req.setCreateBy(lib.getCreateBy());
        req.setCreateTime(lib.getCreateTime());
        req.setUpdateBy(lib.getUpdateBy());
        req.setUpdateTime(lib.getUpdateTime());
        return req;
    }

    public static GlobalLibReq toReq(LeadsBindingInfo lib) {
        GlobalLibReq req = new GlobalLibReq();
        req.setBizId(lib.getBizId());
        req.setTbName("leads_binding_info");
        req.setTbId(lib.getId());
        req.setNum(lib.getNum());
        req.setLeadsId(lib.getLeadsId());
        req.setJoinLeadsBindingInfoId(lib.getId());
        req.setCreateBy(lib.getCreateBy());
        req.setCreateTime(lib.getCreateTime());
        req.setUpdateBy(lib.getUpdateBy());
        req.setUpdateTime(lib.getUpdateTime());
        return req;
    }

    public static GlobalLibReq toReq(DeptLib lib) {
        GlobalLibReq req = new GlobalLibReq();
        req.setBizId(lib.getBizId());
        req.setTbName("dept_lib");
        req.setTbId(lib.getId());
        req.setNum(lib.getNum());
        req.setLeadsId(lib.getLeadsId());
        req.setJoinDeptLibId(lib.getId());
        req.setCreateBy(lib.getCreateBy());
        req.setCreateTime(lib.getCreateTime());
        req.setUpdateBy(lib.getUpdateBy());
        req.setUpdateTime(lib.getUpdateTime());
        return req;
    }
}
