/** Stand-in for the maker's customer center (cn.mirevo.customer.center): answers from customer_center.customer (and customer_identity for the contact id) of stubs/sql/customer_center.sql. */
package cn.mirevo.customer.center.service.impl;

import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.req.ModMobileReq;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import java.util.List;

/**
 * 客户资料服务
 */
@Service
public class CcCustomerDetailServiceImpl implements CcCustomerDetailService {

    private static final Logger log = LoggerFactory.getLogger(CcCustomerDetailServiceImpl.class);

    private final NamedParameterJdbcTemplate jdbc;

    private final CcCustomerNumServiceImpl ccCustomerNumService;

    public CcCustomerDetailServiceImpl(JdbcTemplate jdbcTemplate, CcCustomerNumServiceImpl ccCustomerNumService) {
        this.jdbc = new NamedParameterJdbcTemplate(jdbcTemplate);
        this.ccCustomerNumService = ccCustomerNumService;
    }

    @Override
    public void add(CustomerDetailReq req) {
        if (req == null || req.getBizId() == null || StringUtils.isBlank(req.getCustomerNum())) {
            log.warn("add customer detail: bizId or customerNum missing, req={}", req);
            return;
        }
        MapSqlParameterSource params = new MapSqlParameterSource("bizId", req.getBizId())
                .addValue("num", req.getCustomerNum())
                .addValue("name", req.getName())
                .addValue("gender", req.getGender())
                .addValue("area", req.getArea())
                .addValue("channelId", req.getChannelId())
                .addValue("productLineId", req.getProductLineId())
                .addValue("source", req.getSource())
                .addValue("createTime", req.getCreateTime());
        jdbc.update("INSERT IGNORE INTO customer_center.customer (biz_id, customer_num) VALUES (:bizId, :num)", params);
        jdbc.update("UPDATE customer_center.customer SET name = COALESCE(:name, name), gender = COALESCE(:gender, gender), "
                + "area = COALESCE(:area, area), channel_id = COALESCE(:channelId, channel_id), "
                + "product_line_id = COALESCE(:productLineId, product_line_id), source = COALESCE(:source, source), "
                + "create_time = COALESCE(:createTime, create_time), update_time = NOW() "
                + "WHERE biz_id = :bizId AND customer_num = :num", params);
    }

    @Override
    public CustomerDetailResp queryCustomerDetail(Long bizId, String customerNum) {
        if (bizId == null || StringUtils.isBlank(customerNum)) {
            return null;
        }
        List<CustomerDetailResp> list = jdbc.query("SELECT channel_id, mobile1, mobile2, union_id FROM customer_center.customer "
                        + "WHERE biz_id = :bizId AND customer_num = :num",
                new MapSqlParameterSource("bizId", bizId).addValue("num", customerNum),
                (rs, i) -> {
                    CustomerDetailResp resp = new CustomerDetailResp();
                    resp.setChannelId(rs.getString("channel_id"));
                    resp.setMobile1(rs.getString("mobile1"));
                    resp.setMobile2(rs.getString("mobile2"));
                    resp.setUnionId(rs.getString("union_id"));
                    return resp;
                });
        if (list.isEmpty()) {
            return null;
        }
        CustomerDetailResp resp = list.get(0);
        resp.setContactId(ccCustomerNumService.getWeworkContactId(bizId, customerNum));
        return resp;
    }

    @Override
    public void updateCustomerDetail(ModMobileReq req, String corpId) {
        if (req == null || req.getBizId() == null || StringUtils.isBlank(req.getCustomerNum())) {
            log.warn("updateCustomerDetail: bizId or customerNum missing, req={}, corpId={}", req, corpId);
            return;
        }
        MapSqlParameterSource params = new MapSqlParameterSource("bizId", req.getBizId())
                .addValue("num", req.getCustomerNum())
                .addValue("name", req.getName())
                .addValue("gender", req.getGender())
                .addValue("area", req.getArea())
                .addValue("channelId", req.getChannelId());
        jdbc.update("INSERT IGNORE INTO customer_center.customer (biz_id, customer_num) VALUES (:bizId, :num)", params);
        jdbc.update("UPDATE customer_center.customer SET name = COALESCE(NULLIF(:name, ''), name), "
                + "gender = COALESCE(:gender, gender), area = COALESCE(NULLIF(:area, ''), area), "
                + "channel_id = COALESCE(NULLIF(:channelId, ''), channel_id), update_time = NOW() "
                + "WHERE biz_id = :bizId AND customer_num = :num", params);
        ccCustomerNumService.bindMobiles(req.getBizId(), req.getCustomerNum(), req.getMobile1(), req.getMobile2());
    }

    @Override
    public void channelAssignment(Long bizId) {
        if (bizId == null) {
            return;
        }
        int count = jdbc.update("UPDATE customer_center.customer c JOIN customer_center.customer m "
                        + "ON m.biz_id = c.biz_id AND m.customer_num = c.main_num "
                        + "SET c.channel_id = m.channel_id, c.update_time = NOW() "
                        + "WHERE c.biz_id = :bizId AND (c.channel_id IS NULL OR c.channel_id = '') "
                        + "AND m.channel_id IS NOT NULL AND m.channel_id <> ''",
                new MapSqlParameterSource("bizId", bizId));
        log.info("channelAssignment: bizId={}, customers given their main customer's channel: {}", bizId, count);
    }
}
