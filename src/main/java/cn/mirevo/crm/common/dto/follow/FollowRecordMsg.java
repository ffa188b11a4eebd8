/*
 * Holds one follow-up record message and checks whether it is complete for each of three kinds of
 * record. The first check also writes the single receiver into to and sets isExternal to 1, so
 * those two fields are only filled after that check has passed. The other two checks only read
 * fields. Lombok's @Data generates the accessors, equals, hashCode and toString.
 */
package cn.mirevo.crm.common.dto.follow;

import cn.mirevo.customer.center.dto.req.follow.FollowReq;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Data
public class FollowRecordMsg implements Serializable {
    private String corpId;
    /**
     * send: 发送
     */
    private String action;
    private String from;
    /**
     * Receiver list; the first check accepts it only when it holds exactly one entry.
     */
    private List<String> tolist;
    private String to;
    private Long updateTime;
    private Integer talkerType;
    private Boolean external;
    private Integer isExternal;
    private String customerPhone;
    private Integer userType;
    private Long userId;
    private Integer callType;
    private Integer callStatus;
    private Date createTime;
    private Integer smsStatus;
    private Long bizId;
    private Integer followRecordMsgType;
    private String createDate;
    private Long lastTimeStamp;
    private String msgId;
    private Integer isFormCustomer;
    private Long msgTime;
    private List<FollowReq> followReqList;

    /**
     * On success also sets {@code to} to the single receiver and marks the message as external.
     */
    public boolean isWeworkValidate(){
        if (StringUtils.isAnyBlank(corpId, from, action, createDate)) {
            return false;
        }
        // CollectionUtils.isEmpty is also true for null, so a null list returns false before
        // size() is called.
        if (CollectionUtils.isEmpty(tolist) || tolist.size() != 1) {
            return false;
        }
        if (!StringUtils.equals(action, "send")) {
            return false;
        }
        if (talkerType == null || !talkerType.equals(NumberUtils.INTEGER_ONE)) {
            return false;
        }
        // A null Boolean is rejected first, so !external never unboxes null.
        if (external == null || !external) {
            return false;
        }
        this.to = tolist.get(0);
        this.isExternal = NumberUtils.INTEGER_ONE;
        return true;
    }

    public boolean isCallValidate(){
        if (StringUtils.isAnyBlank(customerPhone, createDate)) {
            return false;
        }
        if (this.bizId == null || this.userId == null) {
            return false;
        }
        // Using equals avoids unboxing a null userType; a userType of 1 returns false here.
        return this.userType != null && this.userType.equals(NumberUtils.INTEGER_ZERO);
    }

    /**
     * Same checks as isCallValidate, but userType is not checked.
     */
    public boolean isSmsValidate(){
        if (StringUtils.isAnyBlank(customerPhone, createDate)) {
            return false;
        }
        if (this.bizId == null || this.userId == null) {
            return false;
        }
        return true;
    }
}
