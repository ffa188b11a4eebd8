/*
 * MyBatis-Plus mapper for transfer rules, adding a batch insert, lookup by rule number within a
 * business, paged querying and bulk delete by id.
 */
package cn.mirevo.crm.dal.config.mapper;

import cn.mirevo.crm.dal.config.entity.LeadsTransferRules;
import cn.mirevo.crm.dal.dto.LeadsTransferRuleQueryDto;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.github.pagehelper.Page;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 转移客户规则 Mapper 接口
 * </p>
 *
 */
public interface LeadsTransferRulesMapper extends BaseMapper<LeadsTransferRules> {

    /**
     * The list is bound as rules, so the SQL iterates that name rather than list.
     */
    void insertBatch(@Param("rules") List<LeadsTransferRules> list);

    LeadsTransferRules getByNum(@Param("bizId") Long bizId, @Param("num") String num);

    Page<LeadsTransferRules> queryList(LeadsTransferRuleQueryDto vo);

    List<LeadsTransferRules> getByNums(@Param("bizId") Long bizId, @Param("nums") List<String> nums);

    void deleteByIds(@Param("ids") List<Long> ids);

}
