package cn.mirevo.crm.sal.transfer.service;

import cn.mirevo.crm.common.dto.transfer.LeadsTransferLogReqDto;

import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Date;

/**
 * The caller passes in now, so one operation's writes can share a single timestamp.
 */
public interface LeadsTransferLogService {

    /**
     * 保存线索操作日志
     * @param reqDto 入参对象
     * @param user 用户信息
     * @param now 现在时间
     */
    void saveTransferLogList(LeadsTransferLogReqDto reqDto, CurrentUserInfo user, Date now);
}
