/**
 * Stand-in for the maker's SCRM tag service (com.kuaike.scrm): answers from scrm.tag (企业的标签, 按标签组) and records
 * tags put on wework contacts in scrm.contact_tag, both of stubs/sql/scrm.sql.
 */
package com.kuaike.scrm.common.service.impl;

import com.google.common.collect.Maps;
import com.kuaike.scrm.common.service.ScrmTagService;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

@Service
public class ScrmTagServiceImpl implements ScrmTagService {

    private static final Logger log = LoggerFactory.getLogger(ScrmTagServiceImpl.class);

    private final NamedParameterJdbcTemplate jdbc;

    public ScrmTagServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbc = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    private String corpIdOf(Long bizId) {
        if (bizId == null) {
            return null;
        }
        return jdbc.queryForList("SELECT corp_id FROM scrm.biz WHERE id = :bizId", new MapSqlParameterSource("bizId", bizId), String.class)
                .stream().filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    public Map<String, String> getNameByIds(String corpId, Collection<String> tagIds) {
        Map<String, String> result = Maps.newHashMap();
        if (StringUtils.isBlank(corpId) || tagIds == null) {
            return result;
        }
        List<String> ids = tagIds.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        if (ids.isEmpty()) {
            return result;
        }
        jdbc.query("SELECT id, name FROM scrm.tag WHERE corp_id = :corpId AND id IN (:ids)",
                new MapSqlParameterSource("corpId", corpId).addValue("ids", ids),
                rs -> {
                    result.put(rs.getString("id"), rs.getString("name"));
                });
        return result;
    }

    @Override
    public String getTagIdByNames(Long bizId, String groupName, String tagName) {
        String corpId = corpIdOf(bizId);
        if (corpId == null || StringUtils.isBlank(groupName) || StringUtils.isBlank(tagName)) {
            log.warn("getTagIdByNames: unknown biz or blank name, bizId={}, groupName={}, tagName={}", bizId, groupName, tagName);
            return null;
        }
        MapSqlParameterSource params = new MapSqlParameterSource("corpId", corpId)
                .addValue("groupName", groupName.trim()).addValue("name", tagName.trim());
        String sql = "SELECT id FROM scrm.tag WHERE corp_id = :corpId AND group_name = :groupName AND name = :name ORDER BY id";
        List<String> ids = jdbc.queryForList(sql, params, String.class);
        if (!ids.isEmpty()) {
            return ids.get(0);
        }
        params.addValue("id", "et" + UUID.randomUUID().toString().replace("-", ""));
        jdbc.update("INSERT INTO scrm.tag (id, corp_id, group_name, name) VALUES (:id, :corpId, :groupName, :name)", params);
        log.info("getTagIdByNames: created tag {} {}/{} for corp {}", params.getValue("id"), groupName, tagName, corpId);
        return jdbc.queryForList(sql, params, String.class).get(0);
    }

    @Override
    public void attachTagByContactId(Long bizId, String contactId, List<String> addTagIds, List<String> removeTagIds) {
        String corpId = corpIdOf(bizId);
        if (corpId == null || StringUtils.isBlank(contactId)) {
            log.warn("attachTagByContactId: unknown biz or no contact, bizId={}, contactId={}", bizId, contactId);
            return;
        }
        MapSqlParameterSource params = new MapSqlParameterSource("corpId", corpId).addValue("contactId", contactId);
        if (addTagIds != null) {
            for (String tagId : addTagIds.stream().filter(StringUtils::isNotBlank).distinct().collect(Collectors.toList())) {
                // 不经企微成员打的标签, wework_user_id 记为空串
                jdbc.update("INSERT IGNORE INTO scrm.contact_tag (corp_id, contact_id, wework_user_id, tag_id, create_time)"
                        + " VALUES (:corpId, :contactId, '', :tagId, NOW())", params.addValue("tagId", tagId));
            }
        }
        if (removeTagIds != null && removeTagIds.stream().anyMatch(Objects::nonNull)) {
            jdbc.update("DELETE FROM scrm.contact_tag WHERE corp_id = :corpId AND contact_id = :contactId AND tag_id IN (:tagIds)",
                    params.addValue("tagIds", removeTagIds.stream().filter(Objects::nonNull).collect(Collectors.toList())));
        }
    }
}
