/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

/** 角色 */
@Data
public class ScrmRoleResp {

    /** 角色类型 */
    private Integer type;
}
