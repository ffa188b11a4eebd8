/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import java.util.Map;
import lombok.Data;

/** 企微联系人 */
@Data
public class WeworkContactResp {

    /** 联系人id */
    private String contactId;

    /** 联系人名称 */
    private String name;

    /** 手机号 */
    private String mobile;

    /** 添加了该联系人的成员: 成员id -> 企微成员id */
    private Map<Long, String> userMapWeworkUserId;
}
