/*
 * Describes spreading members across teachers and checks it before use: both id lists must be
 * non-empty and the mode must be 1 or 2.
 */
package cn.mirevo.crm.teacher.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class TeacherAllocReq {
    /**
     * 新分配的老师
     */
    private List<String> teacherIds;

    /**
     * 新绑定的成员
     */
    private List<String> bindingUserIds;

    /**
     * 分配模式。1：平均分配 2：手动分配，需要指定每个老师的分配人数
     */
    private Integer allocType;

    /**
     * 分配的人数，有顺序，表示第一个人分配allocRatio.get(0)数，第二个人分配allocRatio.get(1)数，以此类推
     */
    private List<Integer> allocRatio;

    public void validateParams() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(teacherIds), "所选老师不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(bindingUserIds), "选择的成员不能为空");
        Preconditions.checkArgument(Objects.nonNull(allocType), "分配模式不能为空");
        // The non-null check must run first, or comparing allocType with ints would unbox null and
        // throw NullPointerException.
        Preconditions.checkArgument(allocType == 1 || allocType == 2, "分配模式值不合法");

        // 如果是手动分配，那么需要校验分配人数和账号数量一致、分配数值和老师数量相等
        if (allocType == 2) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(allocRatio), "分配个数集合不能为空");

            int bindingSize = bindingUserIds.size();

            // Each allocRatio entry pairs with one member, so both sizes must match.
            Preconditions.checkArgument(bindingSize == allocRatio.size(), "分配个数和要转移的成员不匹配");

            int collect = allocRatio.stream().mapToInt(i -> i).sum();

            // The counts must sum to the teacher count: two members with allocRatio [2, 1] need
            // exactly three teacherIds.
            Preconditions.checkArgument(teacherIds.size() == collect, "老师个数与分配个数总和不匹配");
        }
    }
}
