/*
 * Declares batch insert, update and delete of global leads ES models, each scoped to a business
 * id.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.sal.leads.dto.GlobalLeadsEsModel;

import java.util.List;

public interface GlobalEsService {

    void batchInsert(Long bizId, List<GlobalLeadsEsModel> list);

    void batchUpdate(Long bizId, List<GlobalLeadsEsModel> list);

    void batchDelete(Long bizId, List<Long> globalLeadsIds);
}
