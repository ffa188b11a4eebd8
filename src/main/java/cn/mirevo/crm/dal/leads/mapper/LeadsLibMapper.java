/*
 * Reads and writes LeadsLib rows. Lookups go by mobile, number, customer id, product line,
 * extension value or id. Writes are insert, upsert and batch updates of status, stage, release
 * details, binding and library type. It also produces area and channel statistics and paged or
 * offset scans. Single-LeadsLib lookups give null on no match and throw if the statement yields
 * more than one row, while list lookups give an empty list. The two getLeadsCountGroupByAreaId
 * overloads share one statement id, since MyBatis keys statements by interface and method name;
 * the five-argument form adds customerNums.
 */
package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.dto.ExistLibDto;
import cn.mirevo.crm.dal.dto.GlobalSearchQuery;
import cn.mirevo.crm.dal.dto.SearchResultDto;
import cn.mirevo.crm.dal.leads.dto.LeadsCustomerGroupItem;
import cn.mirevo.crm.dal.leads.dto.LeadsCustomerGroupReq;
import cn.mirevo.crm.dal.leads.dto.MobileAndKeywords;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 总资源库 Mapper 接口
 * </p>
 *
 */
public interface LeadsLibMapper extends BaseMapper<LeadsLib> {

    /**
     * The statement reads the single unannotated entity by property name. The return is void, so
     * the caller cannot tell whether the row was inserted or updated.
     */
    void insertOrUpdate(LeadsLib leadsLib);

    /**
     * 根据手机号和产品线查询资源
     * @param bizId
     * @param mobile
     * @param productLineId
     * @return
     */
    LeadsLib getByMobileAndProductLine(@Param("bizId") Long bizId,
                                          @Param("mobile") String mobile,
                                          @Param("productLineId") Long productLineId);

    /**
     * 根据客户id和产品线查询资源
     *
     * @param bizId
     * @param customerId
     * @return
     */
    LeadsLib selectByCustomerIdAndProductLineId(@Param("bizId") Long bizId,
                                                @Param("customerId") Long customerId,
                                                @Param("productLineId") Long productLineId);

    /**
     * 根据手机号查询
     *
     * @param bizId
     * @param mobile
     * @return
     */
    List<LeadsLib> selectByMobile(@Param("bizId") Long bizId, @Param("mobile") String mobile);

    /**
     * 根据客户姓名查询不等于指定客户id的客户数量
     * @param bizId
     * @param name
     * @param customerId
     * @return
     */
    int countByNameNeqCustomerId(@Param("bizId")Long bizId, @Param("name")String name, @Param("customerId")Long customerId, @Param("productLineId") Long productLineId);

    /**
     * Returns a List, so one customer id can yield several leads rows, e.g. one per product line.
     */
    List<LeadsLib> selectByCustomerId(@Param("bizId") Long bizId, @Param("customerId") Long customerId);

    /**
     * The list is bound as leadsLibList.
     */
    void insertBatch(@Param("leadsLibList") List<LeadsLib> leadsLibList);

    /**
     * Takes the same arguments as countByCustomerIds, pageDto included, so passing the same values
     * keeps the page and its total on one filter.
     */
    List<LeadsLib> selectByCustomerIds(@Param("bizId") Long bizId,
                                       @Param("customerIds") Collection<Long> customerIds,
                                       @Param("pageDto") PageDto pageDto);
    /**
     * The boxed Long can come back null when the statement yields no row.
     */
    Long countByCustomerIds(@Param("bizId") Long bizId,
                                     @Param("customerIds") Collection<Long> customerIds,
                                     @Param("pageDto") PageDto pageDto);

    /**
     * customerNum is bound as num; no match gives null.
     */
    LeadsLib getByNum(@Param("bizId") Long bizId, @Param("num") String customerNum);

    /**
     * No match gives an empty list, not null.
     */
    List<LeadsLib> getByIds(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids);

    /**
     * status is a primitive int, so every call sends an explicit value and null cannot reach the
     * statement.
     */
    void updateStatus(@Param("bizId") Long bizId, @Param("ids") List<Long> ids, @Param("status") int status);

	/**
	 * One reason, time and user apply to every id; userId is bound as releaseUserId.
	 * updateReleaseReasonAndDateByLeadsId records the same details for one leads and returns a row
	 * count.
	 */
	void updateLatestReleaseInfo(@Param("bizId") Long bizId,  @Param("ids") Collection<Long> ids,
								 @Param("releaseReason") String releaseReason,
								 @Param("releaseTime") Date releaseTime,
								 @Param("releaseUserId") Long userId);

    /**
     * 更新资源库客户的最新阶段
     *
     * @param bizId   商家id
     * @param stageId 阶段id
     * @return 更新行数
     */
    int updateStage(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids, @Param("stageId") Long stageId, @Param("remark") String remark);

    /**
     * The collection form of selectCustomerIdAndProductLineId: it takes the same bizId and returns
     * a list.
     */
    List<LeadsLib> selectCustomerIdAndProductLineIds(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids);

    /**
     * leadsLibId is bound as id; no match gives null.
     */
    LeadsLib selectCustomerIdAndProductLineId(@Param("bizId")Long bizId,  @Param("id") Long leadsLibId);

    /**
     * Looks up by customer number and product-line number together, while getByNum takes one
     * number.
     */
    LeadsLib getByCustomerNum(@Param("bizId")Long bizId, @Param("customerNum") String customerNum, @Param("productLineNum") String productLineNum);

    /**
     * The DTO is read by property name. countGlobalSearch takes the same type, so passing one
     * object keeps the results and the total on the same filter.
     */
    List<SearchResultDto> globalSearch(GlobalSearchQuery queryDto);

    /**
     * The boxed Long can be null when no row is produced.
     */
    Long countGlobalSearch(GlobalSearchQuery queryDto);

    /**
     * 查询现有资源
     * @param bizId 商家id
     * @param leadsIds 需要查询的资源id列表
     * @return
     */
    List<ExistLibDto> queryExistsLib(@Param("bizId") Long bizId, @Param("leadsIds") Collection<Long> leadsIds);

    /**
     * 根据资源编号列表获取资源ID
     *
     * @param nums 资源编号列表
     * @return 资源编号对应资源ID
     */
    @MapF2F
    Map<String, Long> queryNumToIdMap(@Param("nums") Collection<String> nums);

    /**
     * 根据日期范围查询各地域的线索数量
     * @param bizId 商家id
     * @return 地域id到线索数量的映射
     */
    @MapF2F
    Map<String,Long> getLeadsCountGroupByAreaId(@Param("startTime")Date startTime,
                                                                @Param("endTime")Date endTime,
                                                                @Param("bizId")Long bizId,
                                                                @Param("isAssociateWework")Integer isAssociateWework);

    /**
     * Takes the same bizId and window as getAssociateWeworkCountByTime, so the two numbers
     * describe one period.
     */
    Long getLeadsCountByTime(@Param("bizId")Long bizId,
                                                 @Param("startTime")Date startTime,
                                                 @Param("endTime")Date endTime);

    /**
     * The boxed Long can come back null, like getLeadsCountByTime.
     */
    Long getAssociateWeworkCountByTime(@Param("bizId")Long bizId,
                                                           @Param("startTime")Date startTime,
                                                           @Param("endTime")Date endTime);

    /**
     * 查询每个渠道创建的线索数量
     * @param bizId
     * @param startTime
     * @param endTime
     * @return 渠道id和对应线索数量的映射
     */
    @MapF2F
    Map<Long, Long> getChannelLeadsCount(@Param("bizId")Long bizId,
                                             @Param("startTime")Date startTime,
                                             @Param("endTime")Date endTime);

    /**
     * The channel methods each take bizId and one window and return a per-key map. A key present
     * in one map may be absent from another, so merging them needs a default of 0.
     */
    @MapF2F
    Map<Long, Long>  getChannelFollowCount(@Param("bizId")Long bizId,
                                             @Param("startTime")Date startTime,
                                             @Param("endTime")Date endTime);

    /**
     * Takes the same window as the other channel counts, keyed by Long.
     */
    @MapF2F
    Map<Long, Long> getChannelAssociateCount(@Param("bizId")Long bizId,
                                                 @Param("startTime")Date startTime,
                                                 @Param("endTime")Date endTime);

    /**
     * A channel missing from this map has no row for the window and reads as null.
     */
    @MapF2F
    Map<Long, Long> getChannelContractCount(@Param("bizId")Long bizId,
                                                 @Param("startTime")Date startTime,
                                                 @Param("endTime")Date endTime);

    /**
     * @param startTime
     * @param endTime
     * @param isAssociateWework
     * @param customerNums      按客户编号进行筛选
     * @return 地域id到线索数量的映射
     */
    @MapF2F
    Map<String, Long> getLeadsCountGroupByAreaId(@Param("startTime") Date startTime,
                                                 @Param("endTime") Date endTime,
                                                 @Param("bizId") Long bizId,
                                                 @Param("isAssociateWework") Integer isAssociateWework,
                                                 @Param("customerNums") Collection<String> customerNums);

    /**
     * Offset paging. With queryAllLeadsIdsCount a caller can size the walk, e.g. 2,450 rows at
     * limit 1,000 means offsets 0, 1,000 and 2,000.
     */
    List<LeadsLib> queryAllLeadsIds(@Param("bizId") Long bizId, @Param("offset") Integer offset, @Param("limit") Integer limit);

    /**
     * The boxed Integer can be null when the statement yields no row.
     */
    Integer queryAllLeadsIdsCount(@Param("bizId") Long bizId);

    /**
     * Targets rows by customer ids within bizId, while updateIsFollowedById targets one row id and
     * takes no bizId.
     */
    void updateIsFollowedByCustomerId(@Param("bizId")Long bizId, @Param("customerIds")Collection<Long> customerIds);

    /**
     * Returns void, so the caller cannot see whether the id matched.
     */
    void updateIsFollowedById(@Param("id")Long id);


    /**
     * 根据一批资源id和自定义查询语句，从给定的资源id中筛选出符合条件的资源id
     *
     * @param bizId 商家id
     * @param querySql 自定义查询语句
     * @param leadsIds 资源id列表
     * @return 符合条件的资源id列表
     */
    List<Long> queryLeadsIdsByBusinessQuery(@Param("bizId") Long bizId, @Param("querySql") String querySql, @Param("leadsIds") Collection<Long> leadsIds);

    /**
     * 线索转入废弃库：库类型改为废弃库，清空绑定成员和部门
     */
    int update2AbandonLib(@Param("leadsId") Long leadsId, @Param("updateBy") Long updateBy);

    /**
     * 记录线索最近一次释放的原因、释放人、释放时间
     */
    int updateReleaseReasonAndDateByLeadsId(@Param("leadsId") Long leadsId, @Param("reason") String reason,
                                            @Param("userId") Long userId, @Param("releaseTime") Date releaseTime);

    /**
     * 修改线索的库类型
     */
    int updateCustomerTypeByLeadsId(@Param("customerType") int customerType, @Param("updateBy") Long updateBy,
                                    @Param("leadsId") Long leadsId);

    /**
     * 创建时间在区间内的线索：线索id -> 客户编号
     */
    @MapF2F
    Map<Long, String> selectCustomerNumByDate(@Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /**
     * 批量修改线索的绑定成员、部门、绑定时间和库类型
     */
    int batchUpdateBindingInfo(@Param("leadsIds") Collection<Long> leadsIds, @Param("bindingUserId") Long bindingUserId,
                               @Param("bindingDeptId") Long bindingDeptId, @Param("bindingTime") Date bindingTime,
                               @Param("updateBy") Long updateBy, @Param("customerType") int customerType);

    /**
     * 按扩展值（家有学霸学生id）查询线索
     */
    LeadsLib queryExtTypeExtValue(@Param("extValue") String extValue);

    /**
     * 最近刷新时间早于 time（或从未刷新）的线索id（资源类型扫描用）
     */
    List<Long> queryNotRefreshResource(@Param("bizId") Long bizId, @Param("time") Date time);

    /**
     * 更新这些线索的资源类型（超过三个月未刷新）
     */
    int updateResourceByIds(@Param("ids") List<Long> ids);

    /**
     * 按库类型（type=1）或阶段分组统计线索数
     */
    List<LeadsCustomerGroupItem> groupByLeadsType(LeadsCustomerGroupReq req);

    /**
     * 部门库中绑定到这些部门的线索按阶段计数：阶段id -> 数量
     */
    @MapF2F
    Map<Integer, Long> queryStageCountInDeptLibByBindingDeptIds(@Param("bindingDeptIds") Set<Long> bindingDeptIds);

    /**
     * 成员库中绑定到这些成员的线索按阶段计数：阶段id -> 数量
     */
    @MapF2F
    Map<Integer, Long> queryStageCountInUserLibByBindingUserIds(@Param("bindingUserIds") Set<Long> bindingUserIds);

    /**
     * 按绑定时间倒序查询线索
     */
    List<LeadsLib> getByIdsOrderByBindingTime(@Param("bizId") Long bizId, @Param("ids") List<Long> ids);

    /**
     * 按编号查询线索
     */
    LeadsLib queryByNum(@Param("num") String num);

    /**
     * 按编号查询线索id
     */
    Long selectLeadsIdByNum(@Param("num") String num);

    /**
     * 按手机号批量查询线索
     */
    List<LeadsLib> selectListByMobiles(@Param("bizId") Long bizId, @Param("mobiles") Collection<String> mobiles);

    /**
     * 按手机号查询线索id
     */
    Long selectIdByMobile(@Param("bizId") Long bizId, @Param("mobile") String mobile);

    /**
     * 按手机号查询线索
     */
    LeadsLib queryByPhone(@Param("mobile") String mobile);

    /**
     * 员工换部门后，更新其绑定线索的部门
     */
    int updateBindingDeptIdByUserId(@Param("deptId") Long deptId, @Param("userId") Long userId);

    /**
     * 按扩展值（家有学霸家长id）批量查询线索
     */
    List<LeadsLib> queryByExtValues(@Param("extValues") Collection<String> extValues);

    /**
     * 线索id -> 扩展值（家有学霸家长id）
     */
    @MapF2F
    Map<Long, String> queryExtValueByIds(@Param("ids") Collection<Long> ids);

    /**
     * 线索id -> 手机号
     */
    @MapF2F
    Map<Long, String> queryMobileByIds(@Param("ids") Collection<Long> ids);

    /**
     * 有绑定成员的线索（id、手机号、绑定成员）
     */
    List<LeadsLib> queryHaveBindingUser();

    /**
     * 处于该阶段的线索的家有学霸家长id，按偏移量分页
     */
    List<Long> queryParentIdByStage(@Param("stageId") int stageId, @Param("start") int start,
                                    @Param("batchSize") int batchSize);

    /**
     * 按手机号批量更新线索的关键词(p18)
     */
    int updateKeywordByMobile(@Param("list") List<MobileAndKeywords> list);

    /**
     * 按手机号查询线索，productLineNum 为空时不限销售线
     */
    LeadsLib getByMobile(@Param("bizId") Long bizId, @Param("mobile") String mobile,
                         @Param("productLineNum") String productLineNum);
}
