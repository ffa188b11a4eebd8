/**
 * Stand-in for the maker's SCRM user service (com.kuaike.scrm): answers from scrm.user (成员: 编号, 姓名, 手机号, 所在部门,
 * 企微成员id, 是否删除) with scrm.node and scrm.contact_follow_user of stubs/sql/scrm.sql.
 */
package com.kuaike.scrm.common.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.ApiResult;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@Service
public class ScrmUserServiceImpl implements ScrmUserService {

    private static final String COLUMNS = "SELECT u.id, u.num, u.name, u.node_id, n.name AS node_name, u.wework_user_id, u.is_deleted"
            + " FROM scrm.user u LEFT JOIN scrm.node n ON n.id = u.node_id";

    private static final RowMapper<UserSimpleInfo> MAPPER = (rs, i) -> {
        UserSimpleInfo info = new UserSimpleInfo();
        info.setId(rs.getLong("id"));
        info.setNum(rs.getString("num"));
        info.setName(rs.getString("name"));
        info.setNodeId((Long) rs.getObject("node_id", Long.class));
        info.setNodeName(rs.getString("node_name"));
        info.setWeworkUserId(rs.getString("wework_user_id"));
        info.setIsDeleted(rs.getInt("is_deleted"));
        return info;
    };

    private final NamedParameterJdbcTemplate jdbc;

    public ScrmUserServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbc = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    private static boolean isEmpty(Collection<?> values) {
        return values == null || values.stream().noneMatch(Objects::nonNull);
    }

    private static <T> Set<T> nonNull(Collection<T> values) {
        return values.stream().filter(Objects::nonNull).collect(Collectors.toSet());
    }

    @Override
    public UserSimpleInfo getById(Long userId) {
        if (userId == null) {
            return null;
        }
        return jdbc.query(COLUMNS + " WHERE u.id = :id", new MapSqlParameterSource("id", userId), MAPPER)
                .stream().findFirst().orElse(null);
    }

    @Override
    public List<UserSimpleInfo> getUserInfoByIds(Collection<Long> userIds) {
        if (isEmpty(userIds)) {
            return Lists.newArrayList();
        }
        return jdbc.query(COLUMNS + " WHERE u.id IN (:ids) ORDER BY u.id", new MapSqlParameterSource("ids", nonNull(userIds)), MAPPER);
    }

    @Override
    public List<UserSimpleInfo> getUserInfoByNums(Collection<String> nums) {
        if (isEmpty(nums)) {
            return Lists.newArrayList();
        }
        return jdbc.query(COLUMNS + " WHERE u.num IN (:nums) ORDER BY u.id", new MapSqlParameterSource("nums", nonNull(nums)), MAPPER);
    }

    @Override
    public Long getIdByNum(String num) {
        if (StringUtils.isBlank(num)) {
            return null;
        }
        return jdbc.queryForList("SELECT id FROM scrm.user WHERE num = :num ORDER BY id", new MapSqlParameterSource("num", num), Long.class)
                .stream().findFirst().orElse(null);
    }

    @Override
    public List<Long> getIdsByNums(Long bizId, Collection<String> nums) {
        if (bizId == null || isEmpty(nums)) {
            return Lists.newArrayList();
        }
        return jdbc.queryForList("SELECT id FROM scrm.user WHERE biz_id = :bizId AND num IN (:nums) ORDER BY id",
                new MapSqlParameterSource("bizId", bizId).addValue("nums", nonNull(nums)), Long.class);
    }

    @Override
    public Map<String, Long> getIdByNums(Long bizId, Collection<String> nums) {
        Map<String, Long> result = Maps.newHashMap();
        if (bizId == null || isEmpty(nums)) {
            return result;
        }
        jdbc.query("SELECT num, id FROM scrm.user WHERE biz_id = :bizId AND num IN (:nums)",
                new MapSqlParameterSource("bizId", bizId).addValue("nums", nonNull(nums)),
                rs -> {
                    result.put(rs.getString("num"), rs.getLong("id"));
                });
        return result;
    }

    @Override
    public String getNumById(Long userId) {
        if (userId == null) {
            return null;
        }
        return jdbc.queryForList("SELECT num FROM scrm.user WHERE id = :id", new MapSqlParameterSource("id", userId), String.class)
                .stream().findFirst().orElse(null);
    }

    @Override
    public Map<Long, String> getNameByIds(Collection<Long> userIds) {
        Map<Long, String> result = Maps.newHashMap();
        getUserInfoByIds(userIds).forEach(user -> result.put(user.getId(), user.getName()));
        return result;
    }

    @Override
    public Long getIdByIdentifier(Long bizId, String identifier) {
        if (bizId == null || StringUtils.isBlank(identifier)) {
            return null;
        }
        String value = identifier.trim();
        return jdbc.queryForList("SELECT id FROM scrm.user WHERE biz_id = :bizId AND is_deleted = 0"
                        + " AND (num = :value OR wework_user_id = :value OR mobile = :value) ORDER BY id",
                new MapSqlParameterSource("bizId", bizId).addValue("value", value), Long.class)
                .stream().findFirst().orElse(null);
    }

    @Override
    public Long getUserIdByWeworkUserId(Long bizId, String weworkUserId) {
        UserSimpleInfo info = getSimpleInfoByWeworkUserId(bizId, weworkUserId);
        return info == null ? null : info.getId();
    }

    @Override
    public UserSimpleInfo getSimpleInfoByWeworkUserId(Long bizId, String weworkUserId) {
        if (bizId == null || StringUtils.isBlank(weworkUserId)) {
            return null;
        }
        return jdbc.query(COLUMNS + " WHERE u.biz_id = :bizId AND u.wework_user_id = :weworkUserId ORDER BY u.is_deleted, u.id",
                        new MapSqlParameterSource("bizId", bizId).addValue("weworkUserId", weworkUserId), MAPPER)
                .stream().findFirst().orElse(null);
    }

    @Override
    public Map<Long, String> getUserIdWeworkUserIdMap(Collection<Long> userIds) {
        Map<Long, String> result = Maps.newHashMap();
        getUserInfoByIds(userIds).stream().filter(user -> StringUtils.isNotBlank(user.getWeworkUserId()))
                .forEach(user -> result.put(user.getId(), user.getWeworkUserId()));
        return result;
    }

    @Override
    public List<String> getContactAddUser(Long bizId, String contactId) {
        if (bizId == null || StringUtils.isBlank(contactId)) {
            return Lists.newArrayList();
        }
        return jdbc.queryForList("SELECT f.wework_user_id FROM scrm.contact_follow_user f JOIN scrm.biz b ON b.corp_id = f.corp_id"
                        + " WHERE b.id = :bizId AND f.contact_id = :contactId ORDER BY f.wework_user_id",
                new MapSqlParameterSource("bizId", bizId).addValue("contactId", contactId), String.class);
    }

    @Override
    public Set<Long> getUserIdsByName(Long bizId, String name) {
        if (bizId == null || StringUtils.isBlank(name)) {
            return Sets.newHashSet();
        }
        return Sets.newHashSet(jdbc.queryForList("SELECT id FROM scrm.user WHERE biz_id = :bizId AND name LIKE :name",
                new MapSqlParameterSource("bizId", bizId).addValue("name", "%" + name.trim() + "%"), Long.class));
    }

    @Override
    public Set<Long> getUserIdsByMobile(Long bizId, String mobile) {
        if (bizId == null || StringUtils.isBlank(mobile)) {
            return Sets.newHashSet();
        }
        return Sets.newHashSet(jdbc.queryForList("SELECT id FROM scrm.user WHERE biz_id = :bizId AND mobile = :mobile",
                new MapSqlParameterSource("bizId", bizId).addValue("mobile", mobile.trim()), Long.class));
    }

    @Override
    public Set<Long> queryIdsByNodeIds(Collection<Long> nodeIds) {
        if (isEmpty(nodeIds)) {
            return Sets.newHashSet();
        }
        return Sets.newHashSet(jdbc.queryForList("SELECT id FROM scrm.user WHERE node_id IN (:nodeIds)",
                new MapSqlParameterSource("nodeIds", nonNull(nodeIds)), Long.class));
    }

    @Override
    public ApiResult getPagedUserByNodeIdsAndPageDto(Long bizId, Collection<Long> nodeIds, PageDto pageDto) {
        return page("u.node_id IN (:ids)", bizId, nodeIds, pageDto);
    }

    @Override
    public ApiResult getPagedUserByUserIdsAndPageDto(Long bizId, Collection<Long> userIds, PageDto pageDto) {
        return page("u.id IN (:ids)", bizId, userIds, pageDto);
    }

    /** 商户下满足条件的未删除成员, 按id分页 */
    private ApiResult page(String condition, Long bizId, Collection<Long> ids, PageDto pageDto) {
        PageDto page = pageDto == null ? new PageDto() : pageDto;
        int pageNum = page.getPageNum() == null || page.getPageNum() < 1 ? 1 : page.getPageNum();
        int pageSize = page.getPageSize() == null || page.getPageSize() < 1 ? 20 : page.getPageSize();
        page.setPageNum(pageNum);
        page.setPageSize(pageSize);
        ApiResult result = new ApiResult();
        result.setPageDto(page);
        if (bizId == null || isEmpty(ids)) {
            page.setCount(0);
            page.setCurPageCount(0);
            result.setData(Lists.newArrayList());
            return result;
        }
        String where = " WHERE u.biz_id = :bizId AND u.is_deleted = 0 AND " + condition;
        MapSqlParameterSource params = new MapSqlParameterSource("bizId", bizId).addValue("ids", nonNull(ids))
                .addValue("offset", (pageNum - 1) * pageSize).addValue("limit", pageSize);
        Integer count = jdbc.queryForObject("SELECT COUNT(*) FROM scrm.user u" + where, params, Integer.class);
        List<UserSimpleInfo> users = jdbc.query(COLUMNS + where + " ORDER BY u.id LIMIT :limit OFFSET :offset", params, MAPPER);
        page.setCount(count == null ? 0 : count);
        page.setCurPageCount(users.size());
        result.setData(users);
        return result;
    }
}
