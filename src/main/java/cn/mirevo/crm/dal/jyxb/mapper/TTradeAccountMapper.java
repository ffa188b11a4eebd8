/*
 * TTradeAccount mapper that adds reads filtered by user and account type: a list for one user, a
 * per-user Long map for many users, and a list driven by a TradeAccountQueryParam object.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.jyxb.dto.TradeAccountQueryParam;
import cn.mirevo.crm.dal.jyxb.entity.TTradeAccount;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface TTradeAccountMapper extends BaseMapper<TTradeAccount> {


    List<TTradeAccount> queryByUserId(@Param("userId") Long userId, @Param("accountTypes") Collection<String> accountTypes);

    /**
     *
     * @param userIds 用户id集合
     * @param accountTypes 账户类型
     * @return Map:K-USER_ID;V-accountIds sum
     */
    @MapF2F
    Map<Long, Long> queryByUserIds(@Param("userIds") Collection<Long> userIds, @Param("accountTypes") Collection<String> accountTypes);

    List<TTradeAccount> queryTradeAccount(TradeAccountQueryParam param);
}
