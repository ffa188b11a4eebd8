/*
 * Keeps per-leads extension data: batch insert and update, lookups by leads id or number, deletes,
 * and write-back of statistics such as charge totals. maxId with queryLeadsIdByOffset walks leads
 * ids in ascending batches, each resuming after the startId passed, so a batch ending at 4,000
 * means the next startId is 4,000. query35Consume instead pages by start offset.
 */
package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.jyxb.dto.ChargeStatisticDto;
import cn.mirevo.crm.dal.leads.dto.LeadsExtInfoParams;
import cn.mirevo.crm.dal.leads.entity.LeadsExtInfo;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

public interface LeadsExtInfoMapper extends BaseMapper<LeadsExtInfo> {
    /**
     * The list is bound as list; batchUpdate uses the same name.
     */
    void batchInsert(@Param("list") List<LeadsExtInfo> extInfos);

    List<LeadsExtInfo> selectByLeadsIds(@Param("bizId") Long bizId, @Param("leadsIds") Collection<Long> leadsIds);

    /**
     * Only bizId is named. The unannotated second argument is not flattened, so the statement
     * reaches its fields through a positional name such as param2, not bare property names.
     */
    List<Long> queryLeadsIdByCondition(@Param("bizId") Long bizId,LeadsExtInfoParams param);

    List<String> queryHasOrderCustomerNum(@Param("bizId")Long bizId);

    /**
     * Returns void, so the caller cannot tell whether any row was removed.
     */
    void deleteByBizIdAndLeadsId(@Param("bizId")Long bizId, @Param("leadsId")Long leadsId);

    void batchUpdate(@Param("list") List<LeadsExtInfo> leadsExtInfos);

    /**
     * Takes the same bizId and leadsIds pair as selectByLeadsIds.
     */
    List<LeadsExtInfo> queryAllLeadsIds(@Param("bizId") Long bizId, @Param("leadsIds") Collection<Long> leadsIds);

    /**
     * MyBatis collects the ids into a HashSet for this Set return, so duplicates collapse and
     * order is not kept.
     */
    Set<Long> selectNoneTagLeadIds(@Param("bizId") Long bizId);

    /**
     * 按线索id查询线索扩展信息
     */
    List<LeadsExtInfo> queryByLeadsIds(@Param("leadsIds") Collection<Long> leadsIds);

    /**
     * 按线索编号查询线索扩展信息
     */
    LeadsExtInfo queryByLeadsNum(@Param("leadsNum") String leadsNum);

    /**
     * 扩展信息中最大的线索id（没有时为 0）
     */
    Long maxId();

    /**
     * 线索id大于 startId 的下一批线索id（按线索id升序）
     */
    List<Long> queryLeadsIdByOffset(@Param("startId") Long startId, @Param("batchSize") Long batchSize);

    /**
     * 回写充值统计：最近充值时间、累计充值金额、累计充值次数（按开关）
     */
    void updateChargeInfo(@Param("list") List<ChargeStatisticDto> list,
                          @Param("containLatestChargeTime") boolean containLatestChargeTime,
                          @Param("containTotalChargeAmount") boolean containTotalChargeAmount,
                          @Param("containTotalChargeTimes") boolean containTotalChargeTimes);

    /**
     * 按线索id批量更新统计字段，为空的不改
     */
    void updateByLeadsId(@Param("list") List<LeadsExtInfo> list);

    /**
     * 35天内有消耗的线索id（分页）
     */
    List<Long> query35Consume(@Param("start") int start, @Param("pageSize") int pageSize);

    /**
     * 学员（线索的家有学霸学员id）中近30天消耗不足100元的个数
     */
    Long selectConsume3oLow100CountByStudentId(@Param("studentIds") Set<String> studentIds);
}
