/*
 * TCustomerDistribute mapper that adds a PageDto-driven list, a single lookup by mobile string and
 * a channel list paged by start and pageSize.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.entity.TCustomerDistribute;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.List;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface TCustomerDistributeMapper extends BaseMapper<TCustomerDistribute> {
    /**
     * The PageDto is bound as pageDto, so the statement reads its fields through that prefix.
     */
    List<TCustomerDistribute> list(@Param("pageDto")PageDto dto);

    TCustomerDistribute selectByMobile(@Param("mobile") String mobile);

    List<TCustomerDistribute> queryByChannel(@Param("channel") String  channel, @Param("start")  int start, @Param("pageSize")int  pageSize);
}
