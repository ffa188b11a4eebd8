/*
 * Reads the latest track records for a batch of leads within one business.
 */
package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.leads.entity.LeadsTrackRecord;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface LeadsTrackRecordMapper extends BaseMapper<LeadsTrackRecord> {
    /**
     * ids is bound as leadsIds and filtered by bizId.
     */
    List<LeadsTrackRecord> queryLatestRecords(@Param("bizId") Long bizId, @Param("leadsIds") Collection<Long> ids);
}
