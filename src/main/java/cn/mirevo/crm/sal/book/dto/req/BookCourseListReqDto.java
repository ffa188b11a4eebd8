/*
 * Carries the filters and paging of a booking-list request; convert2BookCourseQuery moves part of
 * these filters into the query object used for booking records.
 */
package cn.mirevo.crm.sal.book.dto.req;

import cn.mirevo.crm.dal.book.dto.BookCourseQuery;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;

import lombok.Data;

/**
 * 约课列表请求
 */
@Data
public class BookCourseListReqDto {

    /**
     * 商机编号
     */
    private String leadsNum;

    /**
     * 学员手机号
     */
    private String leadsMobile;

    /**
     * 客户编号
     */
    private String customerNum;

    /**
     * 上课时间范围-开始
     */
    private Date bookCourseStartTime;

    /**
     * 上课时间范围-结束
     */
    private Date bookCourseEndTime;

    /**
     * 课程类型
     */
    private Integer courseType;

    /**
     * 上课状态
     */
    private Integer attendCourseStatus;

    /**
     * 预警状态
     */
    private Integer warnStatus;

    /**
     * 课程有效性
     */
    private Integer courseEffective;

    /**
     * 分页
     */
    private PageDto pageDto;

    /**
     * 转成约课记录的查询条件（商机、排课、用户、商户由调用方补充）
     */
    public BookCourseQuery convert2BookCourseQuery() {
        // Only course type, attend status, warn status and effectiveness are copied, null values
        // included; lead number, mobile, customer number, time range and paging stay out of the
        // returned query.
        BookCourseQuery query = new BookCourseQuery();
        query.setCourseType(courseType);
        query.setAttendCourseStatus(attendCourseStatus);
        query.setWarnStatus(warnStatus);
        query.setCourseEffective(courseEffective);
        return query;
    }
}
