/*
 * MyBatis-Plus mapper for raw lead records (RawLeadsLib). It inherits generic CRUD from BaseMapper
 * and declares extra lookups, paged list queries and batch allocation updates. Each argument is
 * bound to its mapped statement under the name given in @Param. Most methods take a bizId, so
 * reads and writes go through one business at a time. The Page return types are PageHelper pages.
 */
package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.dto.RawLeadsQueryDto;
import cn.mirevo.crm.dal.imports.dto.ImportLeadsQuery;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.github.pagehelper.Page;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 原始客资库
 *
 */
public interface RawLeadsLibMapper extends BaseMapper<RawLeadsLib> {
    
    /**
     * Returns a single record keyed by business, customer and product line. The mapped statement
     * must therefore yield at most one row, or MyBatis fails the call instead of choosing one.
     */
    RawLeadsLib selectByCustomerIdAndProductLineId(@Param("bizId") Long bizId, @Param("customerId") Long customerId,
            @Param("productLineId") Long productLineId);
    
    /**
     * 根据导入任务查询对应的原始客资
     * @param query
     * @return
     */
    Page<RawLeadsLib> selectByImportTask(ImportLeadsQuery query);

    /**
     * 原始客资列表查询
     * @param condition
     * @return
     */
    Page<RawLeadsLib> queryList(RawLeadsQueryDto condition);
    
    /**
     * 根据订单号批量查询
     * @param nums
     * @param bizId
     * @return
     */
    List<RawLeadsLib> getByNumList(@Param("nums") List<String> nums, @Param("bizId") Long bizId);
    
    /**
     * 根据主键id批量设置内部协同状态
     * @param leads
     */
    void batchUpdateAllocByIds(@Param("leads") List<RawLeadsLib> leads);

    /**
     * 根据主键id批量设置自动分单状态
     *
     * @param leads
     */
    void batchUpdateAllocType(@Param("leads") List<RawLeadsLib> leads);
    
    /**
     * 根据订单号查询
     * @param num
     * @param bizId
     * @return
     */
    RawLeadsLib getByNum(@Param("num") String num, @Param("bizId") Long bizId);

    /**
     * 根据id批量更新阶段和分配信息
     * @param bizId 业务id
     * @param stageId 阶段id
     * @param allocType 分配状态
     * @param abandonedReason 弃单原因
     * @param ids id集合
     */
    void updateByIds(@Param("bizId") Long bizId, @Param("stageId") Long stageId, @Param("allocType") Integer allocType,
            @Param("abandonedReason") String abandonedReason, @Param("allocToUserId") Long allocToUserId,
            @Param("allocToDeptId") Long allocToDeptId, @Param("processSource") Integer processSource,
            @Param("allocTime") Date allocTime, @Param("ids") Collection<Long> ids);

    List<RawLeadsLib> queryLeadsAlloc(@Param("bizId") Long bizId, @Param("productLineId") Long productLineId,
            @Param("leadsLibIds") Collection<Long> leadsLibIds);
    
    /**
     * 根据潜客id查询原始客资库信息
     * @param bizId 业务id
     * @param leadsIds 潜客id集合
     * @return
     */
    List<RawLeadsLib> selectByLeadsIds(@Param("bizId") Long bizId, @Param("leadsIds") Collection<Long> leadsIds);

    /**
     * Takes the same arguments as selectByLeadsIds and differs only in the statement it is bound
     * to. Callers pick which query runs by choosing the method name.
     */
    List<RawLeadsLib> selectRawLeadsLibListByLeadsIds(@Param("bizId") Long bizId, @Param("leadsIds") Collection<Long> leadsIds);

    /**
     * Unlike the other updates, this one takes no bizId. It targets rows only by leadsLibId and
     * productLineId, and being void it does not report how many rows changed.
     */
    void updateAllocInfo(@Param("allocToUserId") Long allocToUserId, @Param("allocToDeptId") Long allocToDeptId,
                         @Param("allocType") Integer allocType, @Param("leadsLibId") Long leadsLibId,
                         @Param("productLineId") Long productLineId, @Param("processSource") Integer processSource);

    /**
     * Narrows the lead-id lookup of selectByLeadsIds to a single product line within the business.
     */
    List<RawLeadsLib> selectByProductLineIdAndLeadsIds(@Param("bizId") Long bizId, @Param("productLineId") Long productLineId,
            @Param("leadsIds") Collection<Long> leadsIds);
}
