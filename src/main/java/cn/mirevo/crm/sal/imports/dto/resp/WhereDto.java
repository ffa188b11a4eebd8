package cn.mirevo.crm.sal.imports.dto.resp;

import cn.mirevo.crm.common.enums.WhereIs;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;

import java.util.List;

import lombok.Data;

/**
 * 客户的线索在销售线下所在的库
 */
@Data
public class WhereDto {

    /** 线索所在的库 */
    private WhereIs whereIs;
    /** 客户 */
    private CustomerLib customer;
    /** 已存在的线索 */
    private LeadsLib leads;
    /** 原始库中已存在的线索 */
    private RawLeadsLib existsRawLeads;
    /** 绑定信息 */
    private List<LeadsBindingInfo> bindings;
    /** 废弃库记录 */
    private AbandonLib abandonLib;
    /** 公海记录 */
    private PublicLib publicLib;
    /** 部门库记录 */
    private DeptLib deptLib;
}
