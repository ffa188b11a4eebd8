/*
 * Batch-inserts and batch-updates GlobalLib rows, and resolves student numbers or leads ids to
 * stored rows.
 */
package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.leads.entity.GlobalLib;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 手机号库 Mapper 接口
 * </p>
 *
 */
public interface GlobalLibMapper extends BaseMapper<GlobalLib> {

    void batchInsert(List<GlobalLib> globalLibList);


    void batchUpdate(@Param("list") List<GlobalLib> globalLibList);

    /**
     * 根据学员编号列表查询Id对应map
     *
     * @param studentNumList 学员编号列表
     * @return studentNum -> id
     */
    @MapF2F
    Map<String, Long> batchQueryByNum(@Param("nums") Collection<String> studentNumList);

    /**
     * existsLeadsIds reaches the statement as leadsIds, scoped by bizId.
     */
    List<GlobalLib> queryByLeadsIds(@Param("bizId") Long bizId, @Param("leadsIds") Collection<Long> existsLeadsIds);
}
