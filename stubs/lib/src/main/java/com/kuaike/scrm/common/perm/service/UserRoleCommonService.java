/**
 * Stand-in for the maker's SCRM permission service (com.kuaike.scrm): 当前登录成员按其角色可管辖的部门与成员,
 * answered from the scrm database of stubs/sql. 返回的集合可修改.
 */
package com.kuaike.scrm.common.perm.service;

import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Set;

public interface UserRoleCommonService {

    /** 当前成员管辖的部门(角色范围内的部门及其全部下级) */
    Set<Long> getManageNodeIds();

    /** 当前成员管辖部门下的成员(含已删除) */
    Set<Long> getManageUserIds();

    /** 当前成员管辖部门下未删除的成员 */
    Set<Long> getManageUserIdsExcludeDeleted();

    /** 指定成员管辖部门下未删除的成员 */
    Set<Long> getCurrentUserManageUserIdsExcludeDeleted(CurrentUserInfo userInfo);
}
