/*
 * Holds one user's statistics for a business over a date range as a mutable Lombok data class. It
 * carries user and allocation details, Integer indicator fields, order totals and wework chat
 * counters.
 */
package cn.mirevo.crm.common.dto.stat;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;

import com.kuaike.scrm.common.dto.NodeInfo;

import lombok.Data;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, so adding a
 * field also changes equality.
 */
@Data
public class UserStatRecord {
    private Long bizId;
    /**
     * 统计数据开始日期
     */
    private Date date;
    /**
     * 统计数据结束日期
     */
    private Date dateEnd;

    private Long userId;
    private String userName;
    private List<List<NodeInfo>> fullNodeInfos;
    private Set<Long> leadsIds;
    private Set<Long> channelIds;
    private Collection<StrIdAndNameDto> tags;
    private Date allocTime;
    private Long allocUserId;

    private Integer isAlloc;
    private Integer isRelease;
    private Integer isAbandon;
    private Integer isFollow;
    private Integer isAddWework;
    private Integer isDeletedWework;
    private Integer addWeworkIsOpen;
    private Integer isCall;
    private Integer isCallConnected;
    private Integer isSms;
    private Integer isDeal;
    private Integer orderCount;
    private Long orderPaidAmount;
    private String customerNum;

    /**
     * This field and the wework counters below start at zero, while the indicator fields above
     * have no default and stay null until set.
     */
    private Integer isContainWeworkStatisticData = 0;
    private Integer weworkChatCont = 0;
    private Integer weworkMessageCont = 0;
    private Float weworkReplyPercentage = 0f;
    private Integer weworkAvgReplyTime = 0;
    private Integer weworkDeletedCount = 0;
    private Integer weworkTimeOutReplyCount = 0;

}
