/*
 * Carries paging and optional filters for a paged list query of remark records. validate must pass
 * before the fields are used.
 */
package cn.mirevo.crm.teacher.dto.req;

import cn.mirevo.crm.teacher.enums.IllegalType;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;

import lombok.Data;

@Data
public class IllegalRemarkListReq {

    private PageDto pageDto;
    /**
     * 申请人
     */
    private String applicantId;
    /**
     * 标记类型
     */
    private Integer remarkType;

    /**
     * 教师昵称
     */
    private String teacherNickname;

    /**
     * 教师手机号
     */
    private String teacherMobile;

    /**
     * 是否有效
     */
    private Integer remarkStatus;

    /**
     * 标记时间开始
     */
    private Date remarkTimeBegin;

    /**
     * 标记时间结束
     */
    private Date remarkTimeEnd;

    /**
     * Fails with IllegalArgumentException on the first broken rule. pageDto is checked before its
     * getters so that a missing pageDto reports a message rather than a NullPointerException.
     */
    public void validate() {
        Preconditions.checkArgument(pageDto != null, "pageDto不能为空");
        Preconditions.checkArgument(pageDto.getPageSize() != null, "pageSize不能为空");
        Preconditions.checkArgument(pageDto.getPageNum() != null, "pageNum不能为空");
        // Null filters are skipped. A non-null remarkType must resolve to an IllegalType, so a
        // code that getByType does not match fails.
        if (remarkType != null) {
            IllegalType byType = IllegalType.getByType(remarkType);
            Preconditions.checkArgument(byType != null, "标记类型不存在");
        }
        // Only 0 or 1 is accepted; for example, 2 fails.
        if (remarkStatus != null) {
            Preconditions.checkArgument(remarkStatus == 0 || remarkStatus == 1, "是否有效类型不存在");
        }
    }
}
