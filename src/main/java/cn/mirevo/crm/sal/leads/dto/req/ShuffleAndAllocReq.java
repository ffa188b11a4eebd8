/*
 * Request naming leads by binding id, with the handling and allocation modes, target users and
 * allocation ratios; Lombok @Data supplies the accessors.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import com.google.common.base.Preconditions;
import lombok.Data;

import java.util.List;

@Data
public class ShuffleAndAllocReq {

    /**
     * 线索id集合
     */
    private List<String> bindingIds;

    /**
     * 处理方式
     */
    private Integer handleType;

    /**
     * 分配方式
     */
    private Integer allocType;

    /**
     * 用户id集合
     */
    private List<String> userIds;

    /**
     * 分配比例
     */
    private List<Integer> allocRatio;

    private Integer isSelectAll;
    private String selectParams;

    /**
     * Throws IllegalArgumentException with the given message if handleType is null, or if
     * bindingIds is null or empty; the allocation fields are not checked.
     */
    public void validateParam() {
        Preconditions.checkArgument(handleType != null, "处理方式不能为空");
        Preconditions.checkArgument(bindingIds != null && bindingIds.size() > 0, "线索不能为空");
    }
}
