/*
 * Records transfers of leads and reads them back: batch insert, the latest log per leads, release
 * lists with their counts, and per-user or per-leads statistics over time windows.
 */
package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.annotations.MapF2L;
import cn.mirevo.crm.dal.dto.ReleaseLeadsReqParam;
import cn.mirevo.crm.dal.leads.entity.LeadsTransferLog;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

public interface LeadsTransferLogMapper extends BaseMapper<LeadsTransferLog> {
    void insertList(Collection<LeadsTransferLog> logList);

    /**
     * existsLeadsIds is bound as leadsIds, and this statement takes no bizId.
     */
    List<LeadsTransferLog> getLatestLogOfLeadsId(@Param("leadsIds") List<Long> existsLeadsIds);

    /**
     * queryReleaseLeadsList and queryReleaseLeadsCount read the same request object, so both see
     * one filter set.
     */
    List<Long> queryReleaseLeadsList(ReleaseLeadsReqParam param);

    /**
     * The primitive int makes MyBatis throw if the statement returns null.
     */
    int queryReleaseLeadsCount(ReleaseLeadsReqParam param);

    /**
     * 统计新增客户
     * @param startTime
     * @param endTime
     * @param userIds
     * @param bizId
     * @return
     */
    @MapF2L
    Map<Long, List<Long>> countNewCustomer(@Param("startTime") Date startTime,
                                           @Param("endTime") Date endTime,
                                           @Param("userIds") Set<Long> userIds,
                                           @Param("bizId") Long bizId);

    /**
     * Takes a window, leadsIds and bizId. A leads id missing from the map has no entry, so callers
     * need a default of 0.
     */
    @MapF2F
    Map<Long, Long> countBindInfo(@Param("startTime") Date startTime,
                                  @Param("endTime") Date endTime,
                                  @Param("leadsIds") Collection<Long> leadsIds,
                                  @Param("bizId") Long bizId);

    /**
     * Values are Integer here but Long in countBindInfo, so merging the two maps needs a
     * conversion.
     */
    @MapF2F
    Map<Long, Integer> queryBindCount(@Param("bizId") Long bizId, @Param("leadsIds") Collection<Long> leadsIds);

}
