/*
 * Department record extended with one associated leads entry.
 */
package cn.mirevo.crm.dal.dto;

import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * callSuper makes equality include the DeptLib fields as well as leadsLib.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DeptLeadsDto extends DeptLib {

    private LeadsLib leadsLib;
}
