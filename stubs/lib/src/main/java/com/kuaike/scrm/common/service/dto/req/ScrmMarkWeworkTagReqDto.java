/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.req;

import java.util.List;
import lombok.Data;

/** 企微客户打标签请求 */
@Data
public class ScrmMarkWeworkTagReqDto {

    /** 企业id */
    private String corpId;

    /** 联系人id */
    private String contactId;

    /** 企微成员id */
    private List<String> weworkUserIds;

    /** 添加的标签id */
    private List<String> addTagIds;
}
