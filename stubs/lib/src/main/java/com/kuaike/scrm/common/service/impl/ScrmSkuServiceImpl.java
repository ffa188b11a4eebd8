/** Stand-in for the maker's SCRM goods service (com.kuaike.scrm): answers from scrm.spu and scrm.sku of stubs/sql/scrm.sql. */
package com.kuaike.scrm.common.service.impl;

import com.google.common.collect.Lists;
import com.kuaike.scrm.common.service.ScrmSkuService;
import com.kuaike.scrm.common.service.dto.resp.SpuSimpleInfoResp;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@Service
public class ScrmSkuServiceImpl implements ScrmSkuService {

    private final NamedParameterJdbcTemplate jdbc;

    public ScrmSkuServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbc = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    @Override
    public SpuSimpleInfoResp querySpuSimpleInfo(Long bizId, String productId) {
        if (bizId == null || StringUtils.isBlank(productId)) {
            return null;
        }
        return jdbc.query("SELECT product_id, out_product_id, name FROM scrm.spu WHERE biz_id = :bizId AND product_id = :productId",
                new MapSqlParameterSource("bizId", bizId).addValue("productId", productId), (rs, i) -> {
                    SpuSimpleInfoResp resp = new SpuSimpleInfoResp();
                    resp.setProductId(rs.getString("product_id"));
                    resp.setOutProductId(rs.getString("out_product_id"));
                    resp.setName(rs.getString("name"));
                    return resp;
                }).stream().findFirst().orElse(null);
    }

    @Override
    public List<String> querySkuOutSkuIdsByProductIds(List<String> productIds) {
        if (productIds == null) {
            return Lists.newArrayList();
        }
        List<String> ids = productIds.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        if (ids.isEmpty()) {
            return Lists.newArrayList();
        }
        return jdbc.queryForList("SELECT DISTINCT k.out_sku_id FROM scrm.sku k JOIN scrm.spu p ON p.product_id = k.product_id"
                        + " WHERE (p.product_id IN (:ids) OR p.out_product_id IN (:ids)) AND k.out_sku_id IS NOT NULL ORDER BY k.out_sku_id",
                new MapSqlParameterSource("ids", ids), String.class);
    }
}
