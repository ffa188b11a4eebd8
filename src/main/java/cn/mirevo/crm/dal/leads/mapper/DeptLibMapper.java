/*
 * Manages DeptLib rows: batch insert, lookups by number or leads id, counts, a PageHelper page
 * query, and a release cycle in which selectMaxBindingDayExpireRelease and
 * decreaseOneMaxBindingRemain both act on one bizId. Two scans walk rows in ascending id.
 * selectByMaxIdAndLimit covers all rows and selectNeedReleaseRecordByParams covers rows due for
 * release. Each call resumes after the maxId passed, so after a batch ending at id 900 the next
 * call passes 900.
 */
package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.dto.DeptLeadsDto;
import cn.mirevo.crm.dal.dto.LeadsDeptQueryDto;
import cn.mirevo.crm.dal.dto.SalesAreaPair;
import cn.mirevo.crm.dal.leads.dto.LeadsSimpleDto;
import cn.mirevo.crm.dal.leads.entity.DeptLib;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.github.pagehelper.Page;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

public interface DeptLibMapper extends BaseMapper<DeptLib> {
    /**
     * The statement sees the list as deptLibList; the Java name existsLeadsList has no effect on
     * binding.
     */
    void insertBatch(@Param("deptLibList") List<DeptLib> existsLeadsList);

    /**
     * 根据编号列表查询出对应编号所在部门公海中的资源
     *
     * @param existsLeadsNums 资源编号列表
     * @return 已存在的资源
     */
    List<DeptLib> getByNums(@Param("nums") List<String> existsLeadsNums,@Param("bizId") Long bizId);

    /**
     * 查询各公海的数量
     */
    Integer count(@Param("list") List<SalesAreaPair> salesAreaPairs, @Param("deptIds") Set<Long> leadsLibDeptIds, @Param("bizId") Long bizId);

    List<DeptLib> selectByLeadsIds(@Param("bizId")Long bizId, @Param("leadsIds") Collection<Long> leadsIds);

    /**
     * The single unannotated DTO lets the statement read its properties by their own names. The
     * result is PageHelper's Page, a List subtype that can also carry total and page numbers.
     */
    Page<DeptLeadsDto> queryList(LeadsDeptQueryDto queryParam);

    /**
     * 查询超过上限的掉入部门公海的资源
     * @param rootMerchantId
     * @return
     */
    List<DeptLib> selectMaxBindingDayExpireRelease(@Param("bizId") Long rootMerchantId);

    /**
     * 部门公海最大掉出剩余天数减1
     */
    void decreaseOneMaxBindingRemain(@Param("bizId") Long rootMerchantId);

    /**
     * 查询商家部门公海数量
     *
     * @param bizId 商家id
     * @return 部门公海数量
     */
    int countByBiz(@Param("bizId") Long bizId);

    /**
     * 最大的记录id
     */
    Long selectMaxId();

    /**
     * 按id升序取 id 大于 maxId 的 limit 条记录（线索id、库类型、绑定部门、创建时间）
     */
    List<LeadsSimpleDto> selectByMaxIdAndLimit(@Param("maxId") Long maxId, @Param("limit") int limit);

    /**
     * 删除线索的部门库记录
     */
    int deleteByLeadsId(@Param("leadsId") Long leadsId);

    /**
     * 按id升序取 id 大于 maxId、需要释放（剩余绑定天数已用完）的部门库记录
     */
    List<DeptLib> selectNeedReleaseRecordByParams(@Param("maxId") Long maxId, @Param("limit") int limit);
}
