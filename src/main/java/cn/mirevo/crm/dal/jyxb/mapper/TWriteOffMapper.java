/*
 * TWriteOff mapper that adds one bulk read returning the write-off entities for a collection of
 * recharge ids, beside the inherited BaseMapper CRUD.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.entity.TWriteOff;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface TWriteOffMapper extends BaseMapper<TWriteOff> {


    List<TWriteOff> queryListByRechargeIds(@Param("rechargeIds") Collection<Long> rechargeIds);
}
