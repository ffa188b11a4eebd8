package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.dto.RelTradeAccountQueryParam;
import cn.mirevo.crm.dal.jyxb.entity.TTradeAccountRel;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Runs on jiayouxueba. queryByUserId binds the types as types, and queryByUserIdAndAccountId binds
 * userId as parentId and id as accountId. The SQL uses those names.
 */
@DS("jiayouxueba")
public interface TTradeAccountRelMapper extends BaseMapper<TTradeAccountRel> {
    /**
     * 查询用户下面所有类型的子账户
     * @param userId 用户id
     * @param accountTypes 账户类型
     * @return 子账户
     */
    List<TTradeAccountRel> queryByUserId(@Param("userId") Long userId, @Param("types") Collection<String> accountTypes);

    /**
     * 分页搜索用户子账户信息
     * @param query 搜索条件
     * @return 子账户的信息
     */
    List<TTradeAccountRel> queryTradeAccountRel(RelTradeAccountQueryParam query);

    /**
     * 根据id，用户id查询子账户
     * @param userId id
     * @param id 子账户id
     * @return 子账户信息
     */
    TTradeAccountRel queryByUserIdAndAccountId(@Param("parentId") Long userId, @Param("accountId") Long id);
}
