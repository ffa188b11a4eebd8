/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.req;

import java.util.List;
import lombok.Data;

/** 短信统计请求 */
@Data
public class SmsSendReqDto {

    /** 商户id */
    private Long bizId;

    /** 手机号 */
    private List<String> phones;
}
