/*
 * Holds the filter criteria of a department search as a mutable bean; Lombok @Data generates
 * getters, setters, equals, hashCode and toString, and any field may stay null.
 */
package cn.mirevo.crm.dal.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * 部门搜索用查询条件
 */
@Data
public class DeptSearchQuery {
    private Long bizId;
    private Collection<Long> channelIds;
    private Collection<String> areaIds;
    private Integer leadsType;
    private Long productLineId;
    private Long stageId;
    /**
     * Start and end bound a follow-up record time window; nothing here checks that start precedes
     * end.
     */
    private Date followRecordStartTime;
    private Date followRecordEndTime;
    /**
     * From and To bound the follow-up record count; nothing here enforces From not exceeding To.
     */
    private Integer followRecordCountFrom;
    private Integer followRecordCountTo;
    private Collection<String> tagIds;
    private String query;
    private List<SalesAreaPair> salesAreaPairs;
    private PageDto pageDto;
    //=关联=
    /**
     * 是否关联企业微信
     */
    private Integer isAssociateWework;
    /**
     * 是否关联公众号
     */
    private Integer isAssociateOfficial;
    /**
     * 是否关联小程序
     */
    private Integer isAssociateMini;
    private List<String> mobiles;
    /***
     * 导入时间开始
     */
    private Date importTimeBegin;

    /***
     * 导入时间结束
     */
    private Date importTimeEnd;
}
