/*
 * Persists bindings between leads and the users holding them, and answers the counts, lists and
 * pages built on them. Writes are batch inserts, one-value updates over a set of ids, a per-row
 * batch update, and targeted changes to stage, library type, department and remaining-day
 * counters. Each of the three expiry rules pairs a select of expired records with a
 * decrease-by-one of its counter, and both halves take the same bizId and customerType.
 * selectByMaxIdAndLimit and selectNeedReleaseRecordByParams walk ascending ids, each call resuming
 * after the maxId passed.
 */
package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.annotations.MapF2L;
import cn.mirevo.crm.dal.dto.LeadsBindingCountDto;
import cn.mirevo.crm.dal.dto.LeadsBindingQueryDto;
import cn.mirevo.crm.dal.dto.LeadsLibBindingDto;
import cn.mirevo.crm.dal.dto.LeadsListReqParam;
import cn.mirevo.crm.dal.leads.dto.LeadsSimpleDto;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.github.pagehelper.Page;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

/**
 * Generic single-row insert, select, update and delete come from MyBatis-Plus BaseMapper; only the
 * statements declared below are custom.
 */
public interface LeadsBindingInfoMapper extends BaseMapper<LeadsBindingInfo> {


    /**
     * A user id missing from the returned map has no entry, so map.get gives null and callers need
     * a default such as 0; userIdsSet is bound as userIds.
     */
    @MapF2F
    Map<Long, Integer> getBindingCountByUserIds(@Param("bizId") Long bizId,
                                                @Param("userIds") Collection<Long> userIdsSet,
                                                @Param("customerType") Integer customerType);

    /**
     * 批量插入资源绑定记录
     * @param bindingInfos
     */
    void insertList(@Param("leadsBindingInfos") Collection<LeadsBindingInfo> bindingInfos);

    /**
     * 查询用户下客户数
     */
    List<LeadsBindingCountDto> countByUserIdsAndCustomerType(@Param("bizId") Long bizId,
                                                             @Param("userIds") Collection<Long> userIds,
                                                             @Param("customerTypes") List<Integer> customerTypes);

    /**
     * queryBindingLeadsList, countBindingLeadsList, stageCount, leadsLibByBindUserId and
     * queryBindingLeadsIds all read one LeadsListReqParam by property name. One populated request
     * can therefore drive the list, its total and its per-stage figures with matching filters.
     */
    List<LeadsBindingInfo> queryBindingLeadsList(LeadsListReqParam param);

    /**
     * 按阶段id查询成员名下客户数
     * @param bizId
     * @param memberId
     * @return key:阶段id（customerStageId），value:数量（count）
     */
    @MapF2F
    Map<Long, Integer> countByCustomerStage(@Param("bizId") Long bizId, @Param("userId") Long memberId);

    /**
     * The boxed Integer comes back null if the statement yields no row, so unboxing needs a guard.
     */
    Integer countBindingLeadsList(LeadsListReqParam param);

    /**
     * Gives per-stage figures for the same request as queryBindingLeadsList; a stage missing from
     * the map reads as null, not 0.
     */
    @MapF2F
    Map<Long, Integer> stageCount(LeadsListReqParam param);

    /**
     * Returns LeadsLibBindingDto, the row type that queryList pages, here selected by the list
     * request instead of LeadsBindingQueryDto.
     */
    List<LeadsLibBindingDto> leadsLibByBindUserId(LeadsListReqParam param);

    /**
     * Returns ids only, for callers of the same request that need no other columns.
     */
    List<Long> queryBindingLeadsIds(LeadsListReqParam param);

    List<LeadsBindingInfo> selectByLeadsIds(@Param("bizId") Long bizId,@Param("leadsIds") Collection<Long> leadsIds);

    /**
     * Returns a List even for one leads id, so callers must handle zero or several binding rows.
     */
    List<LeadsBindingInfo> selectByLeadsId(@Param("bizId") Long bizId,@Param("leadsId") Long leadsId);

    List<LeadsBindingInfo> queryCustomerBindings(@Param("bizId") Long bizId,
                                                 @Param("customerId") Long customerId,
                                                 @Param("bindingUserId") Long bindingUserId,
                                                 @Param("productLineId") Long productLineId,
                                                 @Param("customerTypes") Collection<Integer> customerTypes);

    /**
     * The statement reads the DTO's properties by name; the result is PageHelper's Page.
     */
    Page<LeadsLibBindingDto> queryList(LeadsBindingQueryDto queryDto);

    /**
     * 查询已过期的根据维护客户最大数进行掉入公海的资源
     * @param bizId
     * @return
     */
    List<LeadsBindingInfo> selectMaxBindingDayExpireRelease(@Param("bizId") Long bizId, @Param("customerType") Integer customerType);

    /**
     * 查询已过期的根据跟进率进行掉入公海的资源
     * @param bizId
     * @return
     */
    List<LeadsBindingInfo> selectFollowRateDayExpireRelease(@Param("bizId") Long bizId, @Param("customerType") Integer customerType);

    /**
     * 查询已过期的根据阶段停留标准天数掉入公海的资源
     * @param bizId
     * @param customerType 客户类型
     * @return
     */
    List<LeadsBindingInfo> selectFollowStageUpdateExpireRelease(@Param("bizId") Long bizId, @Param("customerType") Integer customerType);

    /**
     * 最大绑定天数剩余时间减1
     */
    void decreaseOneMaxBindingRemain(@Param("bizId") Long bizId, @Param("customerType") Integer customerType);

    /**
     * 跟进率限制剩余天数减1
     */
    void decreaseOneFollowRateRemainDays(@Param("bizId") Long bizId, @Param("customerType") Integer customerType);

    /**
     * 阶段停留剩余天数减1
     */
    void decreaseOneFollowStageUpdateRemainDays(@Param("bizId") Long bizId, @Param("customerType") Integer customerType);

    /**
     * 根据成员id列表、开始时间、结束时间统计成员的新增签约客户数
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param userIds 成员id列表
     * @param bizId businessId
     * @return 统计结果。map结构，key为成员id，value为新增签约客户数
     */
    @MapF2F
    Map<Long, Integer> countContractCustomers(@Param("startTime") Date startTime,
                                              @Param("endTime") Date endTime,
                                              @Param("userIds") Set<Long> userIds,
                                              @Param("bizId") Long bizId);

    /**
     * 更新绑定记录的阶段停留剩余天数
     *
     * @param bizId         商家id
     * @param leadsId       资源id
     * @param bindingUserId 绑定用户id
     */
    void updateFollowStageRemainDays(@Param("bizId") Long bizId, @Param("leadsId") Long leadsId, @Param("bindingUserId") Long bindingUserId);

    /**
     * 更新绑定记录的跟进率限制剩余天数
     *
     * @param bizId         商家id
     * @param leadsId       资源id
     * @param bindingUserId 绑定用户id
     */
    void updateFollowRateRemainDays(@Param("bizId") Long bizId, @Param("leadsId") Long leadsId, @Param("bindingUserId") Long bindingUserId);

    /**
     * ids, leadsType, the three day limits and bindingTime are single values, so every id in the
     * set gets the same settings; batchUpdateBindingInfo is the per-row form.
     */
    void updateBindingInfo(@Param("bizId") Long bizId,
						   @Param("ids") Set<Long> ids,
						   @Param("leadsType") Integer leadsType,
						   @Param("maxBindingDays") Integer maxBindingDays,
						   @Param("followRateDays") Integer followRateDays,
						   @Param("followStageUpdateRateDays") Integer followStageUpdateRateDays,
						   @Param("bindingTime") Date bindingTime);

    /**
     * Returns the row count MyBatis reports for the update, e.g. 3 when three of five bindingIds
     * matched; bindingIds is bound as ids.
     */
    int updateStageId(@Param("bizId") Long bizId, @Param("ids") Collection<Long> bindingIds, @Param("stageId") Long stageId, @Param("remark")String remark,
                      @Param("updateBy") Long updateBy, @Param("updateTime") Date updateTime);

	/**
	 * 根据客户编号集合获取客户ID
	 * @param nums 客户编号集合
	 * @return
	 */
	List<LeadsBindingInfo> selectBindingUserAndCustomerId(@Param("bizId") Long bizId, @Param("nums") Collection<String> nums);

	/**
	 * mobiles is any Collection: a Set removes repeated numbers before they reach the statement,
	 * while a List passes them through.
	 */
	List<LeadsBindingInfo> selBindInfoByMobiles(@Param("bizId") Long bizId, @Param("mobiles") Collection<String> mobiles);

    /**
     * 查询用户在给定时间范围内绑定的客户id列表
     * @param bizId
     * @param userIds
     * @param bindStart
     * @param bindEnd
     * @return Key:用户id, Value:客户id数组
     */
    @MapF2L
    Map<Long, List<Long>> queryUserBindLeads(@Param("bizId") Long bizId,
            @Param("userIds") Collection<Long> userIds, @Param("productLineId") Long productLineId,
            @Param("bindStart") Date bindStart, @Param("bindEnd") Date bindEnd);

	/**
	 * queryCountBind and queryPageBind take the same bizId, so the count can size the pages, e.g.
	 * 2,350 rows at 1,000 per page means three pages.
	 */
	Integer queryCountBind(@Param("bizId") Long bizId);

	List<LeadsBindingInfo> queryPageBind(@Param("bizId") Long bizId, @Param("pageDto") PageDto pageDto);

    /**
     * 最大的记录id
     */
    Long selectMaxId();

    /**
     * 按id升序取 id 大于 maxId 的 limit 条记录（线索id、库类型、绑定部门、创建时间）
     */
    List<LeadsSimpleDto> selectByMaxIdAndLimit(@Param("maxId") Long maxId, @Param("limit") int limit);

    /**
     * 按id逐条更新绑定信息（库类型、绑定时间、绑定部门、最长/剩余绑定天数、更新人、更新时间）
     */
    int batchUpdateBindingInfo(@Param("list") List<LeadsBindingInfo> leadsBindingInfoList);

    /**
     * 修改线索所有绑定的库类型
     */
    int updateCustomerTypeByLeadsId(@Param("customerType") int customerType, @Param("updateBy") Long updateBy,
                                    @Param("leadsId") Long leadsId);

    /**
     * 按id升序取 id 大于 maxId、阶段在 stageIds 中、需要释放（剩余绑定天数已用完）的绑定记录
     */
    List<LeadsBindingInfo> selectNeedReleaseRecordByParams(@Param("maxId") Long maxId, @Param("stageIds") Set<Long> stageIds,
                                                          @Param("limit") int limit);

    /**
     * 员工换部门后，更新其绑定记录的部门
     */
    int updateBindingDeptIdByUserId(@Param("deptId") Long deptId, @Param("userId") Long userId);
}
