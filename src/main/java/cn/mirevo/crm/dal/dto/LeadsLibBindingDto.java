/*
 * Lead binding record extended with follow-up text and time, a customer number and its lead
 * library; equals and hashCode also compare the inherited fields.
 */
package cn.mirevo.crm.dal.dto;

import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Date;

@Data
@EqualsAndHashCode(callSuper = true)
public class LeadsLibBindingDto extends LeadsBindingInfo {
    private String followContent;

    private String customerNum;

    private Date followTime;

    private LeadsLib leadsLib;
}
