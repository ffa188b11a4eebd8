/**
 * Stand-in for the maker's SCRM permission service (com.kuaike.scrm): a member manages the departments his role
 * (scrm.user.role_id) covers in scrm.role_node, with all their sub-departments, and the members in them
 * (scrm.user.node_id); all tables of stubs/sql/scrm.sql.
 */
package com.kuaike.scrm.common.perm.service.impl;

import com.google.common.collect.Sets;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.utils.LoginUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import java.util.List;
import java.util.Set;

@Service
public class UserRoleCommonServiceImpl implements UserRoleCommonService {

    private static final Logger log = LoggerFactory.getLogger(UserRoleCommonServiceImpl.class);

    private final NamedParameterJdbcTemplate jdbc;

    private final NodeService nodeService;

    public UserRoleCommonServiceImpl(JdbcTemplate jdbcTemplate, NodeService nodeService) {
        this.jdbc = new NamedParameterJdbcTemplate(jdbcTemplate);
        this.nodeService = nodeService;
    }

    /** 成员角色范围内的部门及其全部下级 */
    private Set<Long> manageNodeIds(Long userId) {
        if (userId == null) {
            return Sets.newHashSet();
        }
        List<Long> bizIds = jdbc.queryForList("SELECT biz_id FROM scrm.user WHERE id = :userId",
                new MapSqlParameterSource("userId", userId), Long.class);
        if (bizIds.isEmpty()) {
            log.warn("manageNodeIds: unknown user {}", userId);
            return Sets.newHashSet();
        }
        List<Long> scopeNodeIds = jdbc.queryForList("SELECT rn.node_id FROM scrm.user u JOIN scrm.role_node rn ON rn.role_id = u.role_id"
                + " WHERE u.id = :userId", new MapSqlParameterSource("userId", userId), Long.class);
        return nodeService.getPosterityIds(scopeNodeIds, bizIds.get(0));
    }

    /** 成员管辖部门下的成员 */
    private Set<Long> manageUserIds(Long userId, boolean excludeDeleted) {
        Set<Long> nodeIds = manageNodeIds(userId);
        if (nodeIds.isEmpty()) {
            return Sets.newHashSet();
        }
        return Sets.newHashSet(jdbc.queryForList("SELECT id FROM scrm.user WHERE node_id IN (:nodeIds)"
                        + (excludeDeleted ? " AND is_deleted = 0" : ""),
                new MapSqlParameterSource("nodeIds", nodeIds), Long.class));
    }

    @Override
    public Set<Long> getManageNodeIds() {
        return manageNodeIds(LoginUtils.getCurrentUserId());
    }

    @Override
    public Set<Long> getManageUserIds() {
        return manageUserIds(LoginUtils.getCurrentUserId(), false);
    }

    @Override
    public Set<Long> getManageUserIdsExcludeDeleted() {
        return manageUserIds(LoginUtils.getCurrentUserId(), true);
    }

    @Override
    public Set<Long> getCurrentUserManageUserIdsExcludeDeleted(CurrentUserInfo userInfo) {
        return manageUserIds(userInfo == null ? null : userInfo.getId(), true);
    }
}
