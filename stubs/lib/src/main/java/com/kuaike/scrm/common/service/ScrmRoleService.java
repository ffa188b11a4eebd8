/** Stand-in for the maker's SCRM role service (com.kuaike.scrm), answered from the scrm database of stubs/sql. */
package com.kuaike.scrm.common.service;

import com.kuaike.scrm.common.service.dto.resp.ScrmRoleResp;

public interface ScrmRoleService {

    /** 角色, 未知为null */
    ScrmRoleResp getRoleInfoByRoleId(Long bizId, Long roleId);
}
