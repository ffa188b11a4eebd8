/*
 * Declares a sales user's own lead lists (temporary, private, contract, bound today, expiring
 * within three days), each paged by a PageDto. It also declares matching counts, stage statistics
 * and release records. Customer order amounts are declared too, along with phone and group-send
 * batch ids for the temporary, private and contract lists.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.dal.order.dto.CustomerOrderAmount;
import cn.mirevo.crm.sal.leads.dto.req.ReleaseLeadsReqDto;
import cn.mirevo.crm.sal.leads.dto.req.TempListReqDto;
import cn.mirevo.crm.sal.leads.dto.resp.ContractLeadsListDto;
import cn.mirevo.crm.sal.leads.dto.resp.ReleaseLeadsListDto;
import cn.mirevo.crm.sal.leads.dto.resp.StageStatisticsDto;
import cn.mirevo.crm.sal.leads.dto.resp.TempLeadsListDto;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.service.dto.resp.BatchCacheDto;
import com.kuaike.scrm.common.service.dto.resp.BatchPhoneDto;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface UserLeadsService {

    List<TempLeadsListDto> leadsList(TempListReqDto param, PageDto pageDto);

    /**
     * Returns only a count; bindTodayList returns the matching rows.
     */
    int bindToday(Long bizId, Long userId);

    List<TempLeadsListDto> bindTodayList(TempListReqDto param, PageDto pageDto);

    /**
     * Returns only a count; remainThreeDaysList returns the matching rows.
     */
    int remainThreeDays(Long bizId, Long userId);

    List<TempLeadsListDto> remainThreeDaysList(TempListReqDto param, PageDto pageDto);

    List<TempLeadsListDto> getTempList(TempListReqDto param, PageDto pageDto);

    List<TempLeadsListDto> getPrivateList(TempListReqDto param, PageDto pageDto);

    List<ContractLeadsListDto> getContractList(TempListReqDto param, PageDto pageDto);

    BatchPhoneDto getTempPhoneBatchId(TempListReqDto param);

    BatchPhoneDto getPrivatePhoneBatchId(TempListReqDto param);

    BatchPhoneDto getContactPhoneBatchId(TempListReqDto param);

    List<StageStatisticsDto> stageStatics(Long bizId, Long userId);

    List<ReleaseLeadsListDto> releaseRecords(ReleaseLeadsReqDto reqDto, PageDto pageDto);

    /**
     * Counts what releaseRecords lists for the same request, without paging.
     */
    int releaseRecordsCount(ReleaseLeadsReqDto reqDto);

    /**
     * Takes the list request rather than a user id, unlike stageStatics.
     */
    List<StageStatisticsDto> stageCount(TempListReqDto param);

    /**
     * Order amounts keyed by customer id, for the given customers of one user.
     */
    Map<Long, CustomerOrderAmount> queryCustomerOrderAmount(Long bizId, Long userId, Set<Long> customerIds);

    /**
     * Group-send batch ids come as BatchCacheDto, phone batch ids as BatchPhoneDto.
     */
    BatchCacheDto getTempGroupSendBatchId(TempListReqDto param);

    BatchCacheDto getPrivateGroupSendBatchId(TempListReqDto param);

    BatchCacheDto getContactGroupSendBatchId(TempListReqDto param);
}
