/*
 * TRechargeForm mapper that adds a bulk fetch by a collection of recharge form ids and a filtered
 * list by user id, integer user type and account id string, both returning entity lists.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.entity.TRechargeForm;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface TRechargeFormMapper extends BaseMapper<TRechargeForm> {
    List<TRechargeForm> selectByIds(@Param("rechargeFormIds") Collection<Long> rechargeFormIds);

    List<TRechargeForm> queryRechargeForm(@Param("userId") Long userId, @Param("userType") Integer userType, @Param("accountId") String accountId);
}
