/*
 * Groups changes for one bizId into delete, update and insert lists; inserts reuse the update
 * model type.
 */
package cn.mirevo.crm.sal.leads.dto;

import lombok.Data;

import java.util.List;

import org.apache.commons.compress.utils.Lists;

@Data
public class LeadsToEsModel {
    public enum BuildModelType{
        UPDATE,
        INSERT,
        DELETE
    }

    private Long bizId;

    /**
     * Each list starts empty via Lists.newArrayList, so callers can add without a null check.
     */
    private List<DeleteToEsModel> toDeleteEs = Lists.newArrayList();

    private List<UpdateToEsModel> toUpdate = Lists.newArrayList();

    private List<UpdateToEsModel> toInsert = Lists.newArrayList();


}
