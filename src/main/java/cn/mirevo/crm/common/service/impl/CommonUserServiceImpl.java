/*
 * Turns a user selection made of user numbers and node numbers into the set of user ids the
 * current user may see. A selection that is empty on both sides means every managed user. Node
 * numbers are mapped to ids, expanded to all descendant nodes, and then to the users in those
 * nodes. Every result is cut down to the managed users plus the current user. The three public
 * methods differ only in where the current user comes from and in whether user and node picks are
 * intersected or unioned.
 */
package cn.mirevo.crm.common.service.impl;

import cn.mirevo.crm.common.service.CommonUserService;

import com.google.common.collect.Sets;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stateless apart from the injected services, so one instance serves all requests.
 */
@Slf4j
@Service
public class CommonUserServiceImpl implements CommonUserService {
    @Autowired
    private NodeService nodeService;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Autowired
    private ScrmUserService scrmUserService;

    /**
     * 获取筛选的用户
     * @param selectedUserNums
     * @param selectedNodeNums
     * @return
     */
    @Override
    public Set<Long> getSelectUserIds(Collection<String> selectedUserNums, Collection<String> selectedNodeNums) {
        // Removes a null entry from the caller's own collection, so the collection must be mutable
        // and the caller sees the change afterwards.
        if (CollectionUtils.isNotEmpty(selectedUserNums)) {
            selectedUserNums.remove(null);
        }
        if (CollectionUtils.isNotEmpty(selectedNodeNums)) {
            selectedNodeNums.remove(null);
        }
        // Business id and managed users come from the login context, so this method needs a
        // logged-in request.
        Long bizId = LoginUtils.getCurrentUserBizId();
        // The returned set is added to on the next line, so the service must hand back a mutable
        // set.
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIdsExcludeDeleted();
        manageUserIds.add(LoginUtils.getCurrentUserId());
        Set<Long> selectUserIds = Sets.newHashSet();
        // True when both inputs are null or empty, including a list that held only a null removed
        // above. Both cases are treated as "select all".
        if (!CollectionUtils.isNotEmpty(selectedUserNums) && !CollectionUtils.isNotEmpty(selectedNodeNums)) {
            // 选择全部
            selectUserIds.add(LoginUtils.getCurrentUserId());
            // Fetched a second time and joined with the current user, so the "all" result ends up
            // equal to the managed set.
            Set<Long> allUserIds = userRoleCommonService.getManageUserIdsExcludeDeleted();
            if (CollectionUtils.isNotEmpty(allUserIds)) {
                selectUserIds.addAll(allUserIds);
            }
        } else {
            // 选择部分
            if (CollectionUtils.isNotEmpty(selectedUserNums)) {
                // Looks up user numbers and keeps their ids. A number with no match adds nothing.
                Set<Long> userList = scrmUserService.getUserInfoByNums(selectedUserNums).stream().map(UserSimpleInfo::getId).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(userList)) {
                    selectUserIds.addAll(userList);
                }
            }

            Set<Long> selectNodeUserIds = Sets.newHashSet();
            if (CollectionUtils.isNotEmpty(selectedNodeNums)) {
                Map<String, Long> nodeNum2Ids = nodeService.getIdByNums(bizId, selectedNodeNums);
                if (MapUtils.isNotEmpty(nodeNum2Ids)) {
                    //包含子子孙孙需要重新获取
                    Set<Long> allNodeIds = nodeService.getPosterityIds(nodeNum2Ids.values(), bizId);
                    if (CollectionUtils.isNotEmpty(allNodeIds)) {
                        Set<Long> allNodeUserIds = scrmUserService.queryIdsByNodeIds(allNodeIds);
                        if (CollectionUtils.isNotEmpty(allNodeUserIds)) {
                            selectNodeUserIds.addAll(allNodeUserIds);
                        }
                    }
                }
            }

            // 同时选择了员工和部门时取交集
            if (CollectionUtils.isNotEmpty(selectedNodeNums) && CollectionUtils.isNotEmpty(selectedUserNums)) {
                // When both users and nodes are chosen, only users that are in both count. For
                // example, users {1,2,3} and node users {2,3,4} give {2,3}. If the user numbers
                // matched no one, the result is empty.
                selectUserIds = Sets.newHashSet(CollectionUtils.intersection(selectUserIds, selectNodeUserIds));
            } else {
                // Only one side was chosen here, so adding the node users to the user picks gives
                // just that side.
                selectUserIds.addAll(selectNodeUserIds);
            }
        }
        // 当前用户管理的用户
        return Sets.newHashSet(CollectionUtils.intersection(selectUserIds, manageUserIds));
    }


    /**
     * 获取筛选的用户和当前用户所管理用户的交集
     * @param selectedUserNums
     * @param selectedNodeNums
     * @param userInfo
     * @return
     */
    @Override
    public Set<Long> getUserIds(Collection<String> selectedUserNums, Collection<String> selectedNodeNums, CurrentUserInfo userInfo) {
        // Null removal has the same in-place effect on the caller's collections as in
        // getSelectUserIds.
        if (CollectionUtils.isNotEmpty(selectedUserNums)) {
            selectedUserNums.remove(null);
        }
        if (CollectionUtils.isNotEmpty(selectedNodeNums)) {
            selectedNodeNums.remove(null);
        }
        // Same steps as getSelectUserIds, but the business id, current id and managed set all come
        // from the passed userInfo instead of LoginUtils.
        Long bizId = userInfo.getBizId();
        Set<Long> manageUserIds = userRoleCommonService.getCurrentUserManageUserIdsExcludeDeleted(userInfo);
        // The service's returned set is changed here, so it must be mutable.
        manageUserIds.add(userInfo.getId());
        Set<Long> selectUserIds = Sets.newHashSet();
        // Empty or null on both sides means "select all", which gives the managed set plus
        // userInfo's own id.
        if (!CollectionUtils.isNotEmpty(selectedUserNums) && !CollectionUtils.isNotEmpty(selectedNodeNums)) {
            // 选择全部
            selectUserIds.add(userInfo.getId());
            Set<Long> allUserIds = userRoleCommonService.getCurrentUserManageUserIdsExcludeDeleted(userInfo);
            if (CollectionUtils.isNotEmpty(allUserIds)) {
                selectUserIds.addAll(allUserIds);
            }
        } else {
            // 选择部分
            if (CollectionUtils.isNotEmpty(selectedUserNums)) {
                Set<Long> userList = scrmUserService.getUserInfoByNums(selectedUserNums).stream().map(UserSimpleInfo::getId).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(userList)) {
                    selectUserIds.addAll(userList);
                }
            }

            Set<Long> selectNodeUserIds = Sets.newHashSet();
            if (CollectionUtils.isNotEmpty(selectedNodeNums)) {
                Map<String, Long> nodeNum2Ids = nodeService.getIdByNums(bizId, selectedNodeNums);
                if (MapUtils.isNotEmpty(nodeNum2Ids)) {
                    //包含子子孙孙需要重新获取
                    Set<Long> allNodeIds = nodeService.getPosterityIds(nodeNum2Ids.values(), bizId);
                    if (CollectionUtils.isNotEmpty(allNodeIds)) {
                        Set<Long> allNodeUserIds = scrmUserService.queryIdsByNodeIds(allNodeIds);
                        if (CollectionUtils.isNotEmpty(allNodeUserIds)) {
                            selectNodeUserIds.addAll(allNodeUserIds);
                        }
                    }
                }
            }

            // 同时选择了员工和部门时取交集
            if (CollectionUtils.isNotEmpty(selectedNodeNums) && CollectionUtils.isNotEmpty(selectedUserNums)) {
                // Both sides chosen: the result is the intersection of the user picks and the node
                // users.
                selectUserIds = Sets.newHashSet(CollectionUtils.intersection(selectUserIds, selectNodeUserIds));
            } else {
                selectUserIds.addAll(selectNodeUserIds);
            }
        }
        // 当前用户管理的用户
        return Sets.newHashSet(CollectionUtils.intersection(selectUserIds, manageUserIds));
    }

    /**
     * 获取筛选的用户
     * @param selectedUserNums
     * @param selectedNodeNums
     * @return
     */
    @Override
    public Set<Long> getSelectUnionUserIds(Collection<String> selectedUserNums, Collection<String> selectedNodeNums) {
        // Changes the caller's collection in place, just as in the other two methods.
        if (CollectionUtils.isNotEmpty(selectedUserNums)) {
            selectedUserNums.remove(null);
        }
        if (CollectionUtils.isNotEmpty(selectedNodeNums)) {
            selectedNodeNums.remove(null);
        }
        Long bizId = LoginUtils.getCurrentUserBizId();
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIdsExcludeDeleted();
        manageUserIds.add(LoginUtils.getCurrentUserId());
        Set<Long> selectUserIds = Sets.newHashSet();
        // Empty or null on both sides gives every managed user plus the current user.
        if (!CollectionUtils.isNotEmpty(selectedUserNums) && !CollectionUtils.isNotEmpty(selectedNodeNums)) {
            // 选择全部
            selectUserIds.add(LoginUtils.getCurrentUserId());
            Set<Long> allUserIds = userRoleCommonService.getManageUserIdsExcludeDeleted();
            if (CollectionUtils.isNotEmpty(allUserIds)) {
                selectUserIds.addAll(allUserIds);
            }
        } else {
            // 选择部分
            if (CollectionUtils.isNotEmpty(selectedUserNums)) {
                Set<Long> userList = scrmUserService.getUserInfoByNums(selectedUserNums).stream().map(UserSimpleInfo::getId).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(userList)) {
                    selectUserIds.addAll(userList);
                }
            }

            // Unlike getSelectUserIds, node users are added straight into the user picks. For
            // example, users {1} and node users {2,3} give {1,2,3}, not the empty set.
            if (CollectionUtils.isNotEmpty(selectedNodeNums)) {
                Map<String, Long> nodeNum2Ids = nodeService.getIdByNums(bizId, selectedNodeNums);
                if (MapUtils.isNotEmpty(nodeNum2Ids)) {
                    //包含子子孙孙需要重新获取
                    Set<Long> allNodeIds = nodeService.getPosterityIds(nodeNum2Ids.values(), bizId);
                    if (CollectionUtils.isNotEmpty(allNodeIds)) {
                        Set<Long> allNodeUserIds = scrmUserService.queryIdsByNodeIds(allNodeIds);
                        if (CollectionUtils.isNotEmpty(allNodeUserIds)) {
                            selectUserIds.addAll(allNodeUserIds);
                        }
                    }
                }
            }
        }
        // 当前用户管理的用户
        return Sets.newHashSet(CollectionUtils.intersection(selectUserIds, manageUserIds));
    }
}
