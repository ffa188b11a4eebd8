/*
 * Holds search criteria (ids, text queries, date ranges, count and amount bounds, paging) as a
 * mutable bean with no logic of its own.
 */
package cn.mirevo.crm.dal.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, so adding a
 * field also changes equality and the printed form.
 */
@Data
public class GlobalSearchQuery {

    private Long bizId;
    private Collection<Long> channelIds;
    private Collection<String> areaIds;
    /**
     * Boxed types such as Integer start as null rather than zero, so an unset field differs from
     * any real value.
     */
    private Integer leadsType;
    private Long productLineId;
    private Long stageId;
    private Date followRecordStartTime;
    private Date followRecordEndTime;
    private Integer followRecordCountFrom;
    private Integer followRecordCountTo;
    private Collection<String> tagIds;
    private String query;
    private List<SalesAreaPair> salesAreaPairs;

    private PageDto pageDto;

    private Integer isAssociateWework;
    private Integer isAssociateOfficial;
    private Integer isAssociateMini;

    private List<String> mobiles;
    private Date importTimeBegin;
    private Date importTimeEnd;
    private Collection<Long> bindingUserIds;
    private List<String> contactIds;
    private String businessQuery;
    private Collection<String> customerNums;

    /**
     * Each range here is a pair of separate nullable bounds; nothing in this class checks that
     * start precedes end.
     */
    private Integer orderStartCount;
    private Integer orderEndCount;
    private Long paidAmountStart;
    private Long paidAmountEnd;
    private String orderSource;
    private Date orderTimeStart;
    private Date orderTimeEnd;
    
}
