/*
 * Carries the filters and paging settings for a remark search: business, applicant, remark type
 * and status, teacher nickname or mobile, and a remark-time range.
 */
package cn.mirevo.crm.dal.dto.teacher;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;

import lombok.Data;

@Data
public class IllegalMarkQuery {

    /**
     * 业务id
     */
    private Long bizId;

    /** 分页参数 */
    private PageDto pageDto;

    /**
     * 申请人id
     */
    private Long applicantId;

    /**
     * 换课类型
     */
    private Integer remarkType;

    /**
     * 老师昵称
     */
    private String teacherNickname;

    /**
     * 老师手机号
     */
    private String teacherMobile;

    /**
     * 换课状态
     */
    private Integer remarkStatus;

    /**
     * 注明时间开始
     */
    private Date remarkTimeBegin;

    /**
     * 注明时间结束
     */
    private Date remarkTimeEnd;
}
