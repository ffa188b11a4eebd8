/** Stand-in for the maker's customer center (cn.mirevo.customer.center): answers from customer_center.customer_tag and tag of stubs/sql/customer_center.sql. */
package cn.mirevo.customer.center.service.impl;

import cn.mirevo.customer.center.dto.req.AttachTagReq;
import cn.mirevo.customer.center.dto.req.BatchSetTagReq;
import cn.mirevo.customer.center.dto.req.CustomerTagReq;
import cn.mirevo.customer.center.dto.req.IdAndNameDto;
import cn.mirevo.customer.center.dto.req.SetTagReq;
import cn.mirevo.customer.center.service.CcCustomerTagService;
import com.google.common.collect.Lists;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 客户标签服务：客户在每条产品线上的标签，标签名称取 customer_center.tag
 */
@Service
public class CcCustomerTagServiceImpl implements CcCustomerTagService {

    private static final Logger log = LoggerFactory.getLogger(CcCustomerTagServiceImpl.class);

    private final NamedParameterJdbcTemplate jdbc;

    public CcCustomerTagServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbc = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    @Override
    public void setTags(SetTagReq req) {
        if (req == null) {
            return;
        }
        replace(req.getBizId(), req.getCustomerNum(), req.getProductLineId(), req.getTagIds());
    }

    @Override
    public void batchSetTags(BatchSetTagReq req) {
        if (req == null || req.getList() == null) {
            return;
        }
        for (CustomerTagReq it : req.getList()) {
            replace(req.getBizId(), it.getCustomerNum(), it.getProductLineId(), it.getTagIds());
        }
    }

    @Override
    public void attachTag(AttachTagReq req) {
        if (req == null || req.getBizId() == null || StringUtils.isBlank(req.getCustomerNum())) {
            log.warn("attachTag: bizId or customerNum missing, req={}", req);
            return;
        }
        MapSqlParameterSource params = keyOf(req.getBizId(), req.getCustomerNum(), req.getProductLineId());
        List<String> removeTagIds = CcCustomerNumServiceImpl.notBlank(req.getRemoveTagIds());
        if (!removeTagIds.isEmpty()) {
            jdbc.update("DELETE FROM customer_center.customer_tag WHERE biz_id = :bizId AND customer_num = :num "
                    + "AND product_line_id = :productLineId AND tag_id IN (:tagIds)", params.addValue("tagIds", removeTagIds));
        }
        insert(params, req.getAddTagIds());
    }

    @Override
    public List<IdAndNameDto> getTags(SetTagReq req) {
        if (req == null || req.getBizId() == null || StringUtils.isBlank(req.getCustomerNum())) {
            return Lists.newArrayList();
        }
        MapSqlParameterSource params = new MapSqlParameterSource("bizId", req.getBizId())
                .addValue("num", req.getCustomerNum()).addValue("productLineId", req.getProductLineId());
        String sql = "SELECT ct.tag_id, t.name FROM customer_center.customer_tag ct "
                + "LEFT JOIN customer_center.tag t ON t.biz_id = ct.biz_id AND t.tag_id = ct.tag_id "
                + "WHERE ct.biz_id = :bizId AND ct.customer_num = :num "
                + (req.getProductLineId() == null ? "" : "AND ct.product_line_id = :productLineId ")
                + "ORDER BY ct.create_time, ct.tag_id";
        Map<String, IdAndNameDto> tags = new LinkedHashMap<>();
        jdbc.query(sql, params, rs -> {
            IdAndNameDto dto = new IdAndNameDto();
            dto.setId(rs.getString("tag_id"));
            dto.setName(rs.getString("name"));
            tags.putIfAbsent(dto.getId(), dto);
        });
        return Lists.newArrayList(tags.values());
    }

    @Override
    public void transferCustomerTag(Long bizId, String mainCustomerNum, List<String> oldCustomerNums) {
        List<String> olds = CcCustomerNumServiceImpl.notBlank(oldCustomerNums).stream()
                .filter(num -> !num.equals(mainCustomerNum)).collect(Collectors.toList());
        if (bizId == null || StringUtils.isBlank(mainCustomerNum) || olds.isEmpty()) {
            return;
        }
        MapSqlParameterSource params = new MapSqlParameterSource("bizId", bizId).addValue("main", mainCustomerNum)
                .addValue("olds", olds);
        int moved = jdbc.update("INSERT IGNORE INTO customer_center.customer_tag (biz_id, customer_num, product_line_id, tag_id) "
                + "SELECT biz_id, :main, product_line_id, tag_id FROM customer_center.customer_tag "
                + "WHERE biz_id = :bizId AND customer_num IN (:olds)", params);
        jdbc.update("DELETE FROM customer_center.customer_tag WHERE biz_id = :bizId AND customer_num IN (:olds)", params);
        log.info("transferCustomerTag: bizId={}, {} -> {}, tags added {}", bizId, olds, mainCustomerNum, moved);
    }

    private void replace(Long bizId, String customerNum, String productLineId, Collection<String> tagIds) {
        if (bizId == null || StringUtils.isBlank(customerNum)) {
            log.warn("setTags: bizId or customerNum missing, bizId={}, customerNum={}", bizId, customerNum);
            return;
        }
        MapSqlParameterSource params = keyOf(bizId, customerNum, productLineId);
        jdbc.update("DELETE FROM customer_center.customer_tag WHERE biz_id = :bizId AND customer_num = :num "
                + "AND product_line_id = :productLineId", params);
        insert(params, tagIds);
    }

    private void insert(MapSqlParameterSource key, Collection<String> tagIds) {
        for (String tagId : CcCustomerNumServiceImpl.notBlank(tagIds)) {
            jdbc.update("INSERT IGNORE INTO customer_center.customer_tag (biz_id, customer_num, product_line_id, tag_id) "
                    + "VALUES (:bizId, :num, :productLineId, :tagId)", new MapSqlParameterSource(key.getValues()).addValue("tagId", tagId));
        }
    }

    private static MapSqlParameterSource keyOf(Long bizId, String customerNum, String productLineId) {
        return new MapSqlParameterSource("bizId", bizId).addValue("num", customerNum)
                .addValue("productLineId", StringUtils.defaultString(productLineId));
    }
}
