/*
 * Declares system allocation logging: single and batch inserts of SystemAllocLog, and list and
 * detail queries sharing SystemAllocLogReq. A further batch overload records an automatic
 * allocation from the current user, the original leads, a total, a library id and a product line.
 * It returns each lead's allocation rule, keyed by lead id.
 */
package cn.mirevo.crm.sal.conf.service;

import cn.mirevo.crm.common.dto.alloc.LeadsAllocRulesDto;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.sal.conf.service.dto.alloc.SystemAllocLog;
import cn.mirevo.crm.sal.conf.service.dto.alloc.SystemAllocLogDto;
import cn.mirevo.crm.sal.conf.service.dto.alloc.SystemAllocLogReq;

import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.List;
import java.util.Map;

public interface SystemAllocLogService {
    void add(SystemAllocLog log);

    void addBatch(List<SystemAllocLog> logList);

    /**
     * 自动分配系统日志
     * <p>
     * 返回一个 MAP<线索id,线索所对应的线索分配规则>
     */
    Map<Long, LeadsAllocRulesDto> addBatch(CurrentUserInfo userInfo, List<LeadsLib> originLeadsList, Long allocTotal,
                                           Long libId, Long productLineId);

    List<SystemAllocLogDto> list(SystemAllocLogReq req);

    SystemAllocLog detail(SystemAllocLogReq req);
}
