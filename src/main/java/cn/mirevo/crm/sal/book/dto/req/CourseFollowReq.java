/*
 * Carries a follow-up on a booking record; validateParam checks the id and the reason, then
 * normalizes assoCourseIds so that later code gets a non-null list.
 */
package cn.mirevo.crm.sal.book.dto.req;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 试听课跟进请求
 */
@Data
public class CourseFollowReq {

    /**
     * 约课记录id
     */
    private Long bookCourseId;

    /**
     * 缺课标记（跳过课程类型），见 SkipCourseTypeEnum
     */
    private Integer skipCourseType;

    /**
     * 跟进原因
     */
    private String followReason;

    /**
     * 关联的课程id
     */
    private List<Long> assoCourseIds;

    /**
     * 参数校验
     */
    public void validateParam() {
        Preconditions.checkArgument(bookCourseId != null, "约课ID不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(followReason), "跟进原因不能为空");
        // A missing list becomes an empty mutable list.
        if (assoCourseIds == null) {
            assoCourseIds = Lists.newArrayList();
        }
        // remove(null) drops only the first null entry: [1, null, null] becomes [1, null].
        assoCourseIds.remove(null);
    }
}
