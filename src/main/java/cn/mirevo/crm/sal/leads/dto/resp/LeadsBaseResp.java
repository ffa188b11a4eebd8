package cn.mirevo.crm.sal.leads.dto.resp;

/**
 * 待分配、已分配、废弃库列表的通用返回参数，即 {@link LeadsCommonResp}
 */
public class LeadsBaseResp extends LeadsCommonResp {
}
