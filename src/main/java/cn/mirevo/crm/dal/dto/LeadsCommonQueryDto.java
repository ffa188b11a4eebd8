package cn.mirevo.crm.dal.dto;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.ToString;

/**
 * NOTE: 传递参数使用
 *
 */
@Data
@ToString
public class LeadsCommonQueryDto {

    /**
     * 业务id
     */
    private Long bizId;

    /**
     * 地区id
     */
    private String areaId;

    /**
     * 产品线
     */
    private Long productLineId;

    /**
     * 模糊查询关键字
     */
    private String query;

    /**
     * 阶段id
     */
    private Long stageId;

    /***
     * 渠道id集合
     */
    private Collection<Long> channelIds;

    /**
     * 最新跟进时间-开始时间
     */
    private Date latestFollowTimeBegin;

    /**
     * 最新跟进时间-结束时间
     */
    private Date latestFollowTimeEnd;

    /**
     * 意向来源类型
     */
    private Integer sourceType;

    /**
     * 是否关联企微
     * 1:是,2:否
     */
    private Integer isAssociateWework;

    /**
     * 是否关联公众号
     * 1:是,2:否
     */
    private Integer isAssociateOfficial;

    /**
     * 是否关联小程序
     * 1:是,2:否
     */
    private Integer isAssociateMini;

    /**
     * 业务属性查询
     */
    private String businessQuery;

    /**
     * 标签查询
     * 1:选择标签,2:未选择标签
     */
    private Integer tagCondition;

    /**
     * 排除筛选类型
     * 1:指定查询排除,2：指定查询
     */
    private Integer excludeFilterType;

    /**
     * 排除的leadsIds
     */
    private List<Long> excludeLeadsIds;

}
