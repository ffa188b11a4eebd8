/*
 * One follow-up entry nested in search results: when it happened, what was recorded, and the
 * follower's id as a string plus a display name.
 */
package cn.mirevo.crm.common.service.dto.req.global;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 跟进记录
 */
@Data
public class CrmFollowRecordDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 跟进时间
     */
    private Date followTime;

    /**
     * 跟进内容
     */
    private String trackInfo;

    /**
     * 跟进人编号
     */
    private String followUserId;

    /**
     * 跟进人名称
     */
    private String followUserName;
}
