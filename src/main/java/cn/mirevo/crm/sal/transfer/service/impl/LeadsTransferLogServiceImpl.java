/*
 * Writes lead transfer log rows, one per lead id in the request, in a single batch insert.
 * Requests with more than ConstantField.TWENTY leads go to a fixed pool of four threads with a
 * queue of 1000. When that queue is full, the submitting thread runs the task itself. On a pool
 * thread the biz id is put into BizTableContext before saving and cleared afterwards. Failures on
 * that path are only logged and never reach the caller.
 */
package cn.mirevo.crm.sal.transfer.service.impl;

import cn.mirevo.crm.common.constants.ConstantField;
import cn.mirevo.crm.common.dto.transfer.LeadsTransferLogReqDto;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.common.utils.NamedThreadFactory;
import cn.mirevo.crm.dal.leads.entity.LeadsTransferLog;
import cn.mirevo.crm.dal.leads.mapper.LeadsTransferLogMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.transfer.service.LeadsTransferLogService;

import com.google.common.collect.Lists;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LeadsTransferLogServiceImpl implements LeadsTransferLogService {

    private static final Logger log = LoggerFactory.getLogger(LeadsTransferLogServiceImpl.class);

    @Autowired
    private IdGen idGen;
    @Autowired
    private LeadsTransferLogMapper leadsTransferLogMapper;

    /**
     * There are four core and four maximum threads and a bounded queue of 1000. CallerRunsPolicy
     * runs a rejected task on the submitting thread, which is why the task checks which thread it
     * is on.
     */
    private final ExecutorService executeService =
            new ThreadPoolExecutor(4, 4, 10, TimeUnit.SECONDS, new LinkedBlockingDeque<>(1000),
                    new NamedThreadFactory("LeadsTransferLogService"), new ThreadPoolExecutor.CallerRunsPolicy());


    @Override
    public void saveTransferLogList(LeadsTransferLogReqDto params, CurrentUserInfo currentUserInfo, Date operatorTime) {
        log.info("save transfer log, params={}, operatorId={}", params, currentUserInfo.getId());
        // Null or empty lead ids write nothing.
        if (CollectionUtils.isEmpty(params.getLeadsIds())) {
            return;
        }
        if (params.getLeadsIds().size() > ConstantField.TWENTY) {
            // The caller thread is captured so the task can tell whether it was run by
            // CallerRunsPolicy on the same thread. In that case the caller's own BizTableContext
            // is left as it is and is not cleared.
            Thread callerThread = Thread.currentThread();
            executeService.execute(() -> {
                boolean async = Thread.currentThread() != callerThread;
                try {
                    if (async) {
                        BizTableContext.putBizId(currentUserInfo.getBizId());
                    }
                    // Exceptions are caught and logged even when the caller runs the task, so
                    // large requests never propagate save errors.
                    saveTransferLogs(params, currentUserInfo, operatorTime);
                } catch (Exception e) {
                    log.error("异步执行saveTransferLogList失败:", e);
                } finally {
                    if (async) {
                        BizTableContext.clear();
                    }
                }
            });
        } else {
            // Small requests save synchronously, and any exception reaches the caller.
            saveTransferLogs(params, currentUserInfo, operatorTime);
        }
    }

    private void saveTransferLogs(LeadsTransferLogReqDto params, CurrentUserInfo currentUserInfo, Date operatorTime) {
        List<LeadsTransferLog> leadsTransferLogList = Lists.newArrayListWithExpectedSize(params.getLeadsIds().size());
        for (Long leadsId : params.getLeadsIds()) {
            // A missing map or a missing entry yields -1. For example, lead 7 absent from the map
            // is logged with fromBindingUserId -1.
            Long bindingUserId = Optional.ofNullable(params.getFromLeadsUserIdMap()).map(userIdMap -> userIdMap.get(leadsId)).orElse(-1L);
            Integer fromLeadsType = params.getFromLeadsType();
            // A non-empty per-lead type map replaces the request-wide type for every lead, and a
            // lead absent from that map gets null.
            if (Objects.nonNull(params.getFromLeadsTypeMap()) && !params.getFromLeadsTypeMap().isEmpty()) {
                fromLeadsType = params.getFromLeadsTypeMap().get(leadsId);
            }
            // A blank or null reason is stored as an empty string. The operator, target type and
            // target user are the same for every row.
            LeadsTransferLog leadsTransferLog = LeadsTransferLog.builder()
                    .num(idGen.getNum())
                    .bizId(currentUserInfo.getBizId())
                    .corpId(currentUserInfo.getCorpId())
                    .leadsLibId(leadsId)
                    .operateType(params.getOperatorType().getValue())
                    .operateTime(operatorTime)
                    .fromLibType(fromLeadsType)
                    .fromBindingUserId(bindingUserId)
                    .toLibType(params.getToLeadsType())
                    .toBindingUserId(params.getToBindingUserId())
                    .reason(StringUtils.isNotBlank(params.getReason()) ? params.getReason() : "")
                    .createBy(currentUserInfo.getId())
                    .updateBy(currentUserInfo.getId())
                    .createTime(operatorTime)
                    .updateTime(operatorTime)
                    .build();
            leadsTransferLogList.add(leadsTransferLog);
        }
        //保存转移日志
        leadsTransferLogMapper.insertList(leadsTransferLogList);
    }
}
