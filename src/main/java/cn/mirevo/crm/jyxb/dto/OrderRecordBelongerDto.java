/*
 * Holds lookup maps that chain a student id to its bound sales user id, that user id to a name and
 * a team id, and a team id to its name.
 */
package cn.mirevo.crm.jyxb.dto;

import java.util.Map;

import lombok.Data;

@Data
public class OrderRecordBelongerDto {
    /**
     * 学员id -- 绑定销售id
     */
    private Map<String, Long> studentIdAndBindingUserIdMap;

    /**
     * 销售id -- 销售名
     */
    private Map<Long, String> userIdAndNameMap;

    /**
     * 销售id -- 团队id
     */
    private Map<Long, Long> userIdAndNodeIdMap;

    /**
     * 团队id -- 团队名
     */
    private Map<Long, String> nodeNamesMap;

}
