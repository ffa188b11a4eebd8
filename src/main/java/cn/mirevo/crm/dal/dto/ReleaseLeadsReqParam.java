/*
 * Carries the filters and paging values for a query of released leads. Lombok generates accessors,
 * a builder and both constructors, so each field stays null unless it is set.
 */
package cn.mirevo.crm.dal.dto;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ReleaseLeadsReqParam {

    /**
     * biz id
     */
    private Long bizId;

    /**
     * 已经绑定的用户id
     */
    private Long bindingUserId;

    /**
     * 产品线
     */
    private Long productLineId;

    /**
     * 阶段
     */
    private Long stageId;

    /**
     * 标签id
     */
    private List<String> tagIds;

    /**
     * 渠道码id
     */
    private List<Long> channelIds;

    /**
     * 释放时间
     */
    private Date releaseTimeBegin;

    /**
     * Upper bound that pairs with releaseTimeBegin to form the release time range.
     */
    private Date releaseTimeEnd;

    /**
     * 查询关键字
     */
    private String query;

    /**
     * 分页参数
     */
    private Integer pageSize;

    private Integer pageNum;
}
