/*
 * Holds the filters and paging for a teacher list query and checks them before use. validate
 * requires paging data and a known list type, and when both ends of the create-time, call-count or
 * appraise-count ranges are given, requires start not to exceed end.
 */
package cn.mirevo.crm.teacher.dto.req;

import cn.mirevo.crm.teacher.enums.TeacherListType;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field.
 */
@Data
public class TeacherListReq {
    /**
     * 分页
     */
    private PageDto pageDto;

    /**
     * 列表类型
     */
    private Integer type;

    /**
     * 老师昵称
     */
    private String nickname;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 年级
     */
    private Long grade;

    /**
     * 科目
     */
    private Long subject;

    /**
     * 区域枚举
     */
    private Long areaCode;

    /**
     * 报班情况
     */
    private Integer registerStatus;
    
    /**
     * 入库创建开始时间
     */
    private Date createStartTime;

    /**
     * 入库创建结束时间
     */
    private Date createEndTime;

    /**
     * 外呼次数开始
     */
    private Integer callCountStart;

    /**
     * 外呼次数结束
     */
    private Integer callCountEnd;

    /**
     * 评价次数开始
     */
    private Integer appraiseCountStart;

    /**
     * 评价次数结束
     */
    private Integer appraiseCountEnd;

    /**
     * 测验次数开始
     */
    private Integer quizTestCountStart;

    /**
     * 测验次数结束
     */
    private Integer quizTestCountEnd;
    
    /**
     * 标签ID列表
     */
    private List<String> tagIds;

    /**
     * 意向节点ID列表
     */
    private List<String> nodeIds;

    /**
     * 拥有者ID列表
     */
    private List<String> userIds;

    /**
     * Each failed Preconditions check throws IllegalArgumentException with its message. pageDto is
     * checked for null before its getters are called.
     */
    public void validate() {
        Preconditions.checkArgument(pageDto != null, "pageDto不能为空");
        Preconditions.checkArgument(pageDto.getPageSize() != null, "pageSize不能为空");
        Preconditions.checkArgument(pageDto.getPageNum() != null, "pageNum不能为空");
        Preconditions.checkArgument(type != null, "type不能为空");
        // A null result from getByType means the type code matches no TeacherListType.
        Preconditions.checkArgument(TeacherListType.getByType(type) != null, "type类型不存在");
        // A range is checked only when both ends are set, so one-sided ranges pass.
        if (createStartTime != null && createEndTime != null) {
            // before is strict, so equal start and end times are rejected.
            Preconditions.checkArgument(createStartTime.before(createEndTime), "入库时间取值范围错误");
        }
        if (callCountStart != null && callCountEnd != null) {
            // The bounds are inclusive: 3 to 3 passes, 5 to 3 fails.
            Preconditions.checkArgument(callCountStart <= callCountEnd, "外呼次数取值范围错误");
        }
        if (appraiseCountStart != null && appraiseCountEnd != null) {
            Preconditions.checkArgument(appraiseCountStart <= appraiseCountEnd, "评价次数取值范围错误");
        }
    }

}
