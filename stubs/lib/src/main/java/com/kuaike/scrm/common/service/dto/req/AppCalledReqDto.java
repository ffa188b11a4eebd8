/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.req;

import java.util.Date;
import java.util.List;
import java.util.Set;
import lombok.Data;

/** 通话统计请求 */
@Data
public class AppCalledReqDto {

    /** 商户id */
    private Long bizId;

    /** 拨打人id */
    private Long userId;

    /** 拨打人id集合 */
    private Set<Long> userIds;

    /** 手机号 */
    private List<String> phones;

    /** 号码类型 */
    private Integer userType;

    /** 开始时间 */
    private Date startTime;

    /** 结束时间 */
    private Date endTime;
}
