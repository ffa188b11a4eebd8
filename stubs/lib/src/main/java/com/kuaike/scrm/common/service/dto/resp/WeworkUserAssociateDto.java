/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

/** 添加了联系人的企微成员 */
@Data
public class WeworkUserAssociateDto {

    /** 企微成员id */
    private String weworkUserId;
}
