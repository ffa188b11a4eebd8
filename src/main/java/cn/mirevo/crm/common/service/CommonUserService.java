package cn.mirevo.crm.common.service;

import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Collection;
import java.util.Set;

/**
 * Only getUserIds takes the current user; its result is the intersection with the users that user
 * manages, while the other two methods have no caller context.
 */
public interface CommonUserService {
    /**
     * 获取筛选的用户
     * @param selectedUserNums
     * @param selectedNodeNums
     * @return
     */
    Set<Long> getSelectUserIds(Collection<String> selectedUserNums, Collection<String> selectedNodeNums);


    /**
     * 获取筛选的用户和当前用户所管理用户的交集
     * @param selectedUserNums
     * @param selectedNodeNums
     * @param userInfo
     * @return
     */
    Set<Long> getUserIds(Collection<String> selectedUserNums, Collection<String> selectedNodeNums, CurrentUserInfo userInfo);

    /**
     * 获取筛选的用户
     * @param selectedUserNums
     * @param selectedNodeNums
     * @return
     */
    Set<Long> getSelectUnionUserIds(Collection<String> selectedUserNums, Collection<String> selectedNodeNums);
}
