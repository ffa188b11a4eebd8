/*
 * Declares saving leads extension data, overloaded for a leads library row and for a raw leads
 * row.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;

public interface LeadsBusinessExtensionService {

    void saveLeadsExtension(LeadsLib leadsLib);

    void saveLeadsExtension(RawLeadsLib rawLeadsLib);
}
