/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.req;

import com.kuaike.scrm.common.service.dto.req.notice.NoticeExtendParam;
import java.util.Date;
import lombok.Data;

/** 新增通知请求 */
@Data
public class AddNoticeReq {

    /** 商户id */
    private Long bizId;

    /** 通知类型 */
    private Integer type;

    /** 接收人id */
    private Long receiveUserId;

    /** 通知内容 */
    private String message;

    /** 通知时间 */
    private Date noticeTime;

    /** 客户编号 */
    private String customerNum;

    /** 扩展参数 */
    private NoticeExtendParam noticeExtendParam;
}
