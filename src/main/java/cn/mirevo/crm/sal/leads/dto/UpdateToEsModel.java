/*
 * Mutable holder that groups one lead's id with its entity records from several libraries into a
 * single object. Lombok's @Data supplies accessors, equals/hashCode and a no-argument constructor.
 */
package cn.mirevo.crm.sal.leads.dto;

import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.GlobalLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsExtInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import lombok.Data;

@Data
public class UpdateToEsModel {
    private Long leadsId;
    /**
     * Primitive, so it defaults to false rather than null, and Lombok names its getter isNewLeads.
     */
    private boolean newLeads = false;
    private RawLeadsLib rawLeadsLib;
    private LeadsLib leadsLib;
    private AbandonLib abandonLib;
    private GlobalLib globalLib;
    private PublicLib publicLib;
    private DeptLib deptLib;
    private LeadsExtInfo leadsExtInfo;
    private CustomerLib customerLib;
    private LeadsBindingInfo leadsBindingInfo;
}
