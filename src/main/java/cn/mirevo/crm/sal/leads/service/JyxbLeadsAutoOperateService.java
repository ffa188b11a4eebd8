/*
 * Declares the system-driven lead operations: automatic allocation capped by a maximum user count,
 * automatic release for a business, and updating the remaining days before release.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.sal.leads.dto.resp.AutoAllocResultResp;

import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;

public interface JyxbLeadsAutoOperateService {

    /**
     * 系统级自动分配
     * @param maxUserNum
     */
    AutoAllocResultResp systemAlloc(Long maxUserNum);

    /**
     * 系统级自动释放
     */
    void systemRelease(BizSimpleDto bizDto);

    /**
     * 剩余释放天数更新
     * @param bizId
     */
    void updateRemainReleaseDays(Long bizId);
}
