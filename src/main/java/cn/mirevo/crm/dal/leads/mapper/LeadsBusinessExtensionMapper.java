/*
 * Adds one batch insert of LeadsBusinessExtension rows beside the inherited MyBatis-Plus CRUD.
 */
package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.leads.entity.LeadsBusinessExtension;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;

import org.apache.ibatis.annotations.Param;

public interface LeadsBusinessExtensionMapper extends BaseMapper<LeadsBusinessExtension> {


    /**
     * Any Collection is accepted; the statement iterates it under the name list.
     */
    void batchInsert(@Param("list") Collection<LeadsBusinessExtension> businessExtensions);
}
