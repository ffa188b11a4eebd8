/*
 * Declares table-head configuration. It reads all heads or the ones in use for a level and key,
 * and saves or resets cells for a level, fkId and key.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.common.dto.thead.THeadGroupItem;
import cn.mirevo.crm.sal.leads.dto.resp.THeadAllResp;

import java.util.List;

public interface THeadNewService {

    THeadAllResp all(Long bizId, int level, String key);

    /**
     * Unlike all, it also narrows by user id and product line number.
     */
    List<THeadGroupItem> using(Long bizId, Long userId, Integer level, String key,String productLineNum);

    void save(Long bizId, Integer level, Long fkId, String key, List<THeadGroupItem> cells);

    void reset(Long bizId, Integer level, Long fkId, String key);
}
