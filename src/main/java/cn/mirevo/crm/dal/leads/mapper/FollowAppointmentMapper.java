/*
 * Reads one user's follow-up appointments within a time window. statistic folds them into items,
 * queryList returns one page, and countList gives the total for the same filters. A paged view
 * therefore calls both list and count with identical userId, clicked, startTime and endTime.
 */
package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.leads.dto.FollowAppointmentStatisticItem;
import cn.mirevo.crm.dal.leads.entity.FollowAppointment;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface FollowAppointmentMapper extends BaseMapper<FollowAppointment> {
    List<FollowAppointmentStatisticItem> statistic(@Param("userId")Long userId,
                                                   @Param("startTime")Date startTime,
                                                   @Param("endTime")Date endTime);

    List<FollowAppointment> queryList(@Param("userId") Long userId,
                                      @Param("clicked") Integer clicked,
                                      @Param("startTime")Date startTime,
                                      @Param("endTime")Date endTime,
                                      @Param("pageDto") PageDto pageDto);

    /**
     * Takes the same filters as queryList, without pageDto; if the two calls are given different
     * filters, the total no longer matches the pages.
     */
    Integer countList(@Param("userId") Long userId,
                      @Param("clicked") Integer clicked,
                      @Param("startTime")Date startTime,
                      @Param("endTime")Date endTime);
}
