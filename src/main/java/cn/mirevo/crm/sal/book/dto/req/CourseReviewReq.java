/*
 * Carries a review decision on a booking record; validateParam accepts only PASS or REJECT, and a
 * rejection must also give a known SkipCourseTypeEnum value.
 */
package cn.mirevo.crm.sal.book.dto.req;

import cn.mirevo.crm.sal.book.enums.ReviewStageEnum;
import cn.mirevo.crm.sal.book.enums.SkipCourseTypeEnum;

import com.google.common.base.Preconditions;

import lombok.Data;

/**
 * 试听课点评（审核）请求
 */
@Data
public class CourseReviewReq {

    /**
     * 约课记录id
     */
    private Long bookCourseId;

    /**
     * 审核状态：2-审核通过，3-审核驳回
     */
    private Integer reviewStatus;

    /**
     * 驳回时的缺课标记，见 SkipCourseTypeEnum
     */
    private Integer skipCourseType;

    /**
     * 参数校验
     */
    public void validateParam() {
        Preconditions.checkArgument(bookCourseId != null, "约课ID不能为空");
        // The null check must stay first, so the comparisons that follow only see a non-null
        // status.
        Preconditions.checkArgument(reviewStatus != null
                && (reviewStatus == ReviewStageEnum.PASS.getValue() || reviewStatus == ReviewStageEnum.REJECT.getValue()),
                "审核状态不合法");
        // Only a rejection reads skipCourseType; on a pass it is ignored.
        if (reviewStatus == ReviewStageEnum.REJECT.getValue()) {
            Preconditions.checkArgument(skipCourseType != null && SkipCourseTypeEnum.get(skipCourseType) != null,
                    "缺课标记不合法");
        }
    }
}
