/*
 * Keeps AbandonLib rows on top of MyBatis-Plus BaseMapper CRUD, and adds a batch insert, lookups
 * by number or leads id, and an ascending-id scan. In that scan, selectMaxId gives the upper bound
 * and each selectByMaxIdAndLimit call resumes after the last id returned.
 */
package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.leads.dto.LeadsSimpleDto;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AbandonLibMapper extends BaseMapper<AbandonLib> {
    /**
     * 根据学员编号列表查询公海客户
     *
     * @param studentNumList 学员编号列表
     * @return 公海客户
     */
    List<AbandonLib> getByNums(@Param("nums") List<String> studentNumList, @Param("bizId") Long bizId);

    /**
     * The statement iterates the list under the name abandonLibs, whatever the caller's variable
     * is called.
     */
    void insertList(@Param("abandonLibs") List<AbandonLib> abandonLibs);

    /**
     * bizId comes first here, while getByNums takes it last; both are Long-free mixes, so argument
     * order is checked by the compiler.
     */
    List<AbandonLib> selectByLeadsIds(@Param("bizId")Long bizId, @Param("leadsIds") Collection<Long> leadsIds);

    /**
     * 最大的记录id
     */
    Long selectMaxId();

    /**
     * 按id升序取 id 大于 maxId 的 limit 条记录（线索id、库类型、绑定部门、创建时间）
     */
    List<LeadsSimpleDto> selectByMaxIdAndLimit(@Param("maxId") Long maxId, @Param("limit") int limit);
}
