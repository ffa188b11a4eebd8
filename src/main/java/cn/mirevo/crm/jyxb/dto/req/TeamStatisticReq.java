/*
 * Request for team statistics filtered by team and user id lists over a time window, with paging.
 * validateParams() runs the time checks and then requires paging, while validateTime() can be
 * called alone when no paging is needed.
 */
package cn.mirevo.crm.jyxb.dto.req;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.DateUtil;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class TeamStatisticReq {
    List<String> nodeIds;
    List<String> userIds;
    Date startTime;
    Date endTime;
    PageDto pageDto;

    public void validateParams() {
        // Time checks run first, so a bad window is reported before a missing page object.
        validateTime();
        Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
    }

    public void validateTime() {
        if (CollectionUtils.isNotEmpty(nodeIds)) {
            // List.remove(Object) drops only the first null entry, so a list holding two nulls
            // keeps one.
            nodeIds.remove(null);
        }
        if (CollectionUtils.isNotEmpty(userIds)) {
            userIds.remove(null);
        }
        Preconditions.checkArgument(startTime != null, "开始时间不能为空");
        Preconditions.checkArgument(endTime != null, "结束时间不能为空");
        // The month gap between start and end, as computed by DateUtil.getMonthDiff, must be at
        // most 3.
        Preconditions.checkArgument(DateUtil.getMonthDiff(startTime, endTime) <= 3, "开始时间和结束时间之差不能大于3个月");
    }

}
