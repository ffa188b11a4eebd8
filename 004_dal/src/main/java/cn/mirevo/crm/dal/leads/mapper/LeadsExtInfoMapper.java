package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.leads.dto.LeadsExtInfoParams;
import cn.mirevo.crm.dal.leads.entity.LeadsExtInfo;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

public interface LeadsExtInfoMapper extends BaseMapper<LeadsExtInfo> {
    void batchInsert(@Param("list") List<LeadsExtInfo> extInfos);

    List<LeadsExtInfo> selectByLeadsIds(@Param("bizId") Long bizId, @Param("leadsIds") Collection<Long> leadsIds);

    List<Long> queryLeadsIdByCondition(@Param("bizId") Long bizId,LeadsExtInfoParams param);

    List<String> queryHasOrderCustomerNum(@Param("bizId")Long bizId);

    void deleteByBizIdAndLeadsId(@Param("bizId")Long bizId, @Param("leadsId")Long leadsId);

    void batchUpdate(@Param("list") List<LeadsExtInfo> leadsExtInfos);

    List<LeadsExtInfo> queryAllLeadsIds(@Param("bizId") Long bizId, @Param("leadsIds") Collection<Long> leadsIds);

    Set<Long> selectNoneTagLeadIds(@Param("bizId") Long bizId);

    /**
     * 按线索id查询线索扩展信息
     */
    List<LeadsExtInfo> queryByLeadsIds(@Param("leadsIds") Collection<Long> leadsIds);

    /**
     * 按线索编号查询线索扩展信息
     */
    LeadsExtInfo queryByLeadsNum(@Param("leadsNum") String leadsNum);
}
