/*
 * Carries a PublicLib row together with a LeadsLib entity and extended lead info; Lombok equality
 * also compares inherited fields.
 */
package cn.mirevo.crm.dal.dto;

import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PublicLeadsDto extends PublicLib {

    private LeadsLib leadsLib;

    private LeadsExtInfoDto extInfoDto;
}
