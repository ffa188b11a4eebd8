package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.dto.LeadsPublicQueryDto;
import cn.mirevo.crm.dal.dto.PublicLeadsDto;
import cn.mirevo.crm.dal.dto.SalesAreaPair;
import cn.mirevo.crm.dal.leads.dto.LeadsSimpleDto;
import cn.mirevo.crm.dal.leads.entity.PublicLib;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.github.pagehelper.Page;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 公共库 Mapper 接口
 * </p>
 *
 */
public interface PublicLibMapper extends BaseMapper<PublicLib> {
    
    /**
     * 批量插入
     * @param publicLibs
     */
    void insertList(@Param("publicLibs") Collection<PublicLib> publicLibs);
    
    /**
     * 根据订单号批量查询
     * @param nums 订单号
     * @param bizId 业务id
     * @return 公共库对象
     */
    List<PublicLib> getByNums(@Param("nums") List<String> nums, @Param("bizId") Long bizId);
    
    /**
     * 根据销售id和区域id查询数量
     * @param list
     * @param bizId
     * @return
     */
    Integer count(@Param("list") List<SalesAreaPair> list, @Param("bizId") Long bizId);

    /**
     * 根据业务ID和潜客ID集合查询公共库线索信息列表
     * @param bizId 业务ID
     * @param leadsIds 潜客ID集合
     */
    List<PublicLib> selectByLeadsIds(@Param("bizId") Long bizId, @Param("leadsIds") Collection<Long> leadsIds);

    Page<PublicLeadsDto> queryList(LeadsPublicQueryDto condition);

    /**
     * 最大的记录id
     */
    Long selectMaxId();

    /**
     * 按id升序取 id 大于 maxId 的 limit 条记录（线索id、库类型、绑定部门、创建时间）
     */
    List<LeadsSimpleDto> selectByMaxIdAndLimit(@Param("maxId") Long maxId, @Param("limit") int limit);
}
