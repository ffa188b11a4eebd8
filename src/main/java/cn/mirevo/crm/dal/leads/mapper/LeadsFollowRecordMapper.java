/*
 * Reads follow-up records of leads: a list and its count for one leads, latest or all records for
 * a batch, and per-leads counts. It also returns per-user lists of followed customers, a string
 * per leads for one holder, and leads filtered by follow time. Most methods are scoped by bizId.
 * countFollowCustomers returns id lists rather than numbers, so a count is each list's size.
 */
package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.annotations.MapF2L;
import cn.mirevo.crm.dal.leads.entity.LeadsFollowRecord;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

public interface LeadsFollowRecordMapper extends BaseMapper<LeadsFollowRecord> {

    /**
     * selectRecordList and countRecordList take identical arguments, so they agree only when given
     * the same bizId, leadsId and excludeUserIds.
     */
    List<LeadsFollowRecord> selectRecordList(@Param("bizId")Long bizId, @Param("leadsId")Long leadsId, @Param("excludeUserIds")Collection<Long> excludeUserIds);

    /**
     * With a primitive int return, a null result makes MyBatis throw rather than return 0.
     */
    int countRecordList(@Param("bizId")Long bizId, @Param("leadsId")Long leadsId, @Param("excludeUserIds")Collection<Long> excludeUserIds);

    /**
     * Takes the same bizId and leadsIds pair as queryAllByLeadsIds and returns a flat list.
     */
    List<LeadsFollowRecord> queryLatestByLeadsIds(@Param("bizId") Long bizId, @Param("leadsIds") Collection<Long> leadsIds);

    /**
     * Returns every matching record for all given leads in one flat list, so callers group by
     * leads id themselves.
     */
    List<LeadsFollowRecord> queryAllByLeadsIds(@Param("bizId") Long bizId, @Param("leadsIds") Collection<Long> leadsIds);

    /**
     * 根据资源id列表统计跟进记录数量
     *
     * @param bizId    商家id
     * @param leadsIds 资源id列表
     * @return 资源id和跟进记录数量的映射
     */
    @MapF2F
    Map<Long, Integer> countByLeadsIds(@Param("bizId") Long bizId, @Param("leadsIds") Collection<Long> leadsIds);

    /**
     * 统计给定用户在规定时间范围内跟进了哪些客户
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param userIds 用户id列表
     * @param bizId businessId
     * @return Key:用户id,Value:客户id列表
     */
    @MapF2L
    Map<Long, List<Long>> countFollowCustomers(@Param("startTime") Date startTime, @Param("endTime") Date endTime,
                                                      @Param("userIds") Set<Long> userIds, @Param("bizId") Long bizId);

    /**
     * 查询bindingUserId对应的最新跟进记录
     * @param bizId
     * @param bindUserId
     * @param ids
     * @return
     */
    @MapF2F
    Map<Long, String> queryLatestFollowRecordOfBindUser(@Param("bizId") Long bizId,
            @Param("userId") Long bindUserId, @Param("leadsIds") Collection<Long> ids);

    /**
     * 查询跟进时间在给定范围内的资源id
     * @param bizId
     * @param startTime
     * @param endTime
     * @param leadsIds
     * @return
     */
    List<Long> queryLeadsIdByFollowTime(@Param("bizId") Long bizId, @Param("followTimeStart") Date startTime,
            @Param("followTimeEnd") Date endTime, @Param("leadsIds") Collection<Long> leadsIds);
}
