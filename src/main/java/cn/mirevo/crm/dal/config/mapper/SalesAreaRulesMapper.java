/*
 * MyBatis-Plus mapper for sales area rules, adding a batch insert, paged querying, lookup by rule
 * number within a business and bulk delete by id.
 */
package cn.mirevo.crm.dal.config.mapper;

import cn.mirevo.crm.dal.config.entity.SalesAreaRules;
import cn.mirevo.crm.dal.dto.SalesAreaRuleQueryDto;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.github.pagehelper.Page;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 归属地分配规则 Mapper 接口
 * </p>
 *
 */
public interface SalesAreaRulesMapper extends BaseMapper<SalesAreaRules> {

    /**
     * The list is bound as rules, so the SQL iterates that name.
     */
    void insertBatch(@Param("rules") List<SalesAreaRules> list);

    Page<SalesAreaRules> queryList(SalesAreaRuleQueryDto vo);

    SalesAreaRules getByNum(@Param("bizId") Long bizId, @Param("num") String num);

    List<SalesAreaRules> getByNums(@Param("bizId") Long bizId, @Param("nums") List<String> nums);

    void deleteByIds(@Param("ids") List<Long> ids);
}
