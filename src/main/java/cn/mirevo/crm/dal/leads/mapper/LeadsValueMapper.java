/*
 * MyBatis-Plus mapper for LeadsValue rows that adds a batch insert to the inherited BaseMapper
 * methods.
 */
package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.leads.entity.LeadsValue;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface LeadsValueMapper extends BaseMapper<LeadsValue> {
    /**
     * The list is bound under the name list for the mapped statement.
     */
    void batchInsert(@Param("list") List<LeadsValue> leadsValues);
}
