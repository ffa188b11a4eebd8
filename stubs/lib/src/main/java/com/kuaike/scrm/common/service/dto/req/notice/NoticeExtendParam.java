/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.req.notice;

import lombok.Data;

/** 通知扩展参数 */
@Data
public class NoticeExtendParam {

    /** 客户姓名 */
    private String name;

    /** 线索编号 */
    private String leadsId;

    /** 记录编号 */
    private String recordId;
}
