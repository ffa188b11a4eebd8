/*
 * Bundles teacher search filters with paging into one mutable object; Lombok @Data generates
 * getters, setters, equals, hashCode and toString.
 */
package cn.mirevo.crm.dal.dto.teacher;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Date;
import java.util.Set;

@Data
public class TeacherQuery {

    private Long bizId;

    private PageDto pageDto;

    // 昵称
    private String nickname;

    // 手机号
    private String mobile;

    // 年级
    private Long grade;

    // 教学科目
    private Long subject;

    // 所在地区
    private String areaCode;

    private Integer registerStatus;

    /**
     * Fields ending in Start and End pair up as the lower and upper bounds of one range.
     */
    private Date createStartTime;

    private Date createEndTime;

    private Integer appraiseCountStart;

    private Integer appraiseCountEnd;

    private Integer quizTestCountStart;

    private Integer quizTestCountEnd;

    // 老师ID
    private Set<Long> teacherIds;

    /**
     * Every field except searchTeacher is an object type, so it is null until set.
     */
    private Integer verifyStatus;

    // 是否收藏
    private Integer isCollect;
    // 是否排课
    private Integer isArrange;
    // 是否呼叫(拨打过电话)
    private Integer isCall;

    private Long userId;

    private Date lastCourseStartTime;
    private Date lastCourseEndTime;

    private Integer suspendStatus;

    /**
     * Primitive boolean, so it defaults to false rather than null and cannot mark the filter as
     * unset.
     */
    private boolean searchTeacher;

    private Integer myBinding;

    private Integer manageType;

    /**
     * These sets start as null, not empty.
     */
    private Set<Long> manageUserIds;

    private Set<Long> manageDeptIds;
}
