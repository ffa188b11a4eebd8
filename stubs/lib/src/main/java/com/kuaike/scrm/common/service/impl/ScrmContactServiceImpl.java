/**
 * Stand-in for the maker's SCRM contact service (com.kuaike.scrm): answers from scrm.contact (企微外部联系人: 企业, 联系人id,
 * 名称, 手机号, 客户编号) and scrm.contact_follow_user (添加了联系人的企微成员), and records tags put on contacts in
 * scrm.contact_tag, all of stubs/sql/scrm.sql.
 */
package com.kuaike.scrm.common.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.service.ScrmContactService;
import com.kuaike.scrm.common.service.dto.req.ScrmContactReq;
import com.kuaike.scrm.common.service.dto.req.ScrmMarkWeworkTagReqDto;
import com.kuaike.scrm.common.service.dto.resp.ContactAssociateResp;
import com.kuaike.scrm.common.service.dto.resp.WeworkContactResp;
import com.kuaike.scrm.common.service.dto.resp.WeworkUserAssociateDto;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
public class ScrmContactServiceImpl implements ScrmContactService {

    private static final Logger log = LoggerFactory.getLogger(ScrmContactServiceImpl.class);

    private static final String COLUMNS = "SELECT contact_id, name, mobile FROM scrm.contact WHERE corp_id = :corpId";

    private static final RowMapper<WeworkContactResp> MAPPER = (rs, i) -> {
        WeworkContactResp resp = new WeworkContactResp();
        resp.setContactId(rs.getString("contact_id"));
        resp.setName(rs.getString("name"));
        resp.setMobile(rs.getString("mobile"));
        return resp;
    };

    private final NamedParameterJdbcTemplate jdbc;

    public ScrmContactServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbc = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    private static List<String> nonBlank(Collection<String> values) {
        if (values == null) {
            return Lists.newArrayList();
        }
        return values.stream().filter(StringUtils::isNotBlank).distinct().collect(Collectors.toList());
    }

    /** 添加了联系人的成员: 成员id -> 企微成员id (成员取该企业商户下未删除的) */
    private Map<Long, String> followUsers(String corpId, String contactId) {
        Map<Long, String> result = Maps.newLinkedHashMap();
        jdbc.query("SELECT u.id, u.wework_user_id FROM scrm.contact_follow_user f JOIN scrm.biz b ON b.corp_id = f.corp_id"
                        + " JOIN scrm.user u ON u.biz_id = b.id AND u.wework_user_id = f.wework_user_id AND u.is_deleted = 0"
                        + " WHERE f.corp_id = :corpId AND f.contact_id = :contactId ORDER BY u.id",
                new MapSqlParameterSource("corpId", corpId).addValue("contactId", contactId),
                rs -> {
                    result.put(rs.getLong("id"), rs.getString("wework_user_id"));
                });
        return result;
    }

    @Override
    public List<WeworkContactResp> search(String corpId, Collection<String> mobiles) {
        List<String> list = nonBlank(mobiles);
        if (StringUtils.isBlank(corpId) || list.isEmpty()) {
            return Lists.newArrayList();
        }
        List<WeworkContactResp> contacts = jdbc.query(COLUMNS + " AND mobile IN (:mobiles) ORDER BY id",
                new MapSqlParameterSource("corpId", corpId).addValue("mobiles", list), MAPPER);
        contacts.forEach(contact -> contact.setUserMapWeworkUserId(followUsers(corpId, contact.getContactId())));
        return contacts;
    }

    @Override
    public WeworkContactResp searchContactRelation(ScrmContactReq req) {
        if (req == null || StringUtils.isBlank(req.getContactId())) {
            return null;
        }
        String corpId = req.getCorpId();
        if (StringUtils.isBlank(corpId) && req.getBizId() != null) {
            corpId = jdbc.queryForList("SELECT corp_id FROM scrm.biz WHERE id = :bizId",
                    new MapSqlParameterSource("bizId", req.getBizId()), String.class).stream().findFirst().orElse(null);
        }
        if (StringUtils.isBlank(corpId)) {
            return null;
        }
        WeworkContactResp contact = jdbc.query(COLUMNS + " AND contact_id = :contactId",
                        new MapSqlParameterSource("corpId", corpId).addValue("contactId", req.getContactId()), MAPPER)
                .stream().findFirst().orElse(null);
        if (contact != null) {
            contact.setUserMapWeworkUserId(followUsers(corpId, contact.getContactId()));
        }
        return contact;
    }

    @Override
    public List<ContactAssociateResp> queryContactAssociate(String corpId, String customerNum, List<String> mobiles) {
        List<String> list = nonBlank(mobiles);
        if (StringUtils.isBlank(corpId) || (StringUtils.isBlank(customerNum) && list.isEmpty())) {
            return Lists.newArrayList();
        }
        MapSqlParameterSource params = new MapSqlParameterSource("corpId", corpId)
                .addValue("customerNum", StringUtils.defaultIfBlank(customerNum, null))
                .addValue("mobiles", list.isEmpty() ? Lists.newArrayList("") : list);
        List<WeworkContactResp> contacts = jdbc.query(COLUMNS + " AND (customer_num = :customerNum OR mobile IN (:mobiles)) ORDER BY id",
                params, MAPPER);
        List<ContactAssociateResp> result = Lists.newArrayList();
        for (WeworkContactResp contact : contacts) {
            ContactAssociateResp resp = new ContactAssociateResp();
            resp.setContactId(contact.getContactId());
            resp.setName(contact.getName());
            List<WeworkUserAssociateDto> users = jdbc.queryForList(
                            "SELECT wework_user_id FROM scrm.contact_follow_user WHERE corp_id = :corpId AND contact_id = :contactId ORDER BY wework_user_id",
                            new MapSqlParameterSource("corpId", corpId).addValue("contactId", contact.getContactId()), String.class)
                    .stream().map(weworkUserId -> {
                        WeworkUserAssociateDto dto = new WeworkUserAssociateDto();
                        dto.setWeworkUserId(weworkUserId);
                        return dto;
                    }).collect(Collectors.toList());
            resp.setWeworkUsers(users);
            result.add(resp);
        }
        return result;
    }

    @Override
    public void markWeworkTag(ScrmMarkWeworkTagReqDto req) {
        if (req == null || StringUtils.isBlank(req.getCorpId()) || StringUtils.isBlank(req.getContactId())) {
            log.warn("markWeworkTag without corp or contact: {}", req);
            return;
        }
        List<String> tagIds = nonBlank(req.getAddTagIds());
        List<String> weworkUserIds = nonBlank(req.getWeworkUserIds());
        if (weworkUserIds.isEmpty()) {
            weworkUserIds.add("");
        }
        for (String weworkUserId : weworkUserIds) {
            for (String tagId : tagIds) {
                jdbc.update("INSERT IGNORE INTO scrm.contact_tag (corp_id, contact_id, wework_user_id, tag_id, create_time)"
                                + " VALUES (:corpId, :contactId, :weworkUserId, :tagId, NOW())",
                        new MapSqlParameterSource("corpId", req.getCorpId()).addValue("contactId", req.getContactId())
                                .addValue("weworkUserId", weworkUserId).addValue("tagId", tagId));
            }
        }
    }

    @Override
    public Set<String> selectMobilesByBizIdAndMobiles(Long bizId, Collection<String> mobiles) {
        List<String> list = nonBlank(mobiles);
        if (bizId == null || list.isEmpty()) {
            return Sets.newHashSet();
        }
        return jdbc.queryForList("SELECT DISTINCT c.mobile FROM scrm.contact c JOIN scrm.biz b ON b.corp_id = c.corp_id"
                                + " WHERE b.id = :bizId AND c.mobile IN (:mobiles)",
                        new MapSqlParameterSource("bizId", bizId).addValue("mobiles", list), String.class)
                .stream().filter(Objects::nonNull).collect(Collectors.toSet());
    }
}
