/** Stand-in for the maker's customer center (cn.mirevo.customer.center): answers from customer_center.customer and customer_stage of stubs/sql/customer_center.sql. */
package cn.mirevo.customer.center.service.impl;

import cn.mirevo.customer.center.dto.req.ModMobileReq;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.dto.resp.CustomerStageInfoResp;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import java.util.List;

/**
 * 客户信息服务：资料和手机号同 CcCustomerDetailService，阶段取客户最近设置的一条
 */
@Service
public class CcCustomerInfoServiceImpl implements CcCustomerInfoService {

    private static final Logger log = LoggerFactory.getLogger(CcCustomerInfoServiceImpl.class);

    private final JdbcTemplate jdbcTemplate;

    private final CcCustomerDetailService ccCustomerDetailService;

    public CcCustomerInfoServiceImpl(JdbcTemplate jdbcTemplate, CcCustomerDetailService ccCustomerDetailService) {
        this.jdbcTemplate = jdbcTemplate;
        this.ccCustomerDetailService = ccCustomerDetailService;
    }

    @Override
    public CustomerDetailResp queryCustomerDetail(Long bizId, String customerNum) {
        return ccCustomerDetailService.queryCustomerDetail(bizId, customerNum);
    }

    @Override
    public CustomerStageInfoResp queryCustomerStage(Long bizId, String customerNum) {
        if (bizId == null || StringUtils.isBlank(customerNum)) {
            return null;
        }
        List<Long> stageIds = jdbcTemplate.query("SELECT stage_id FROM customer_center.customer_stage "
                        + "WHERE biz_id = ? AND customer_num = ? ORDER BY update_time DESC LIMIT 1",
                (rs, i) -> rs.getObject("stage_id") == null ? null : rs.getLong("stage_id"), bizId, customerNum);
        if (stageIds.isEmpty()) {
            Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM customer_center.customer "
                    + "WHERE biz_id = ? AND customer_num = ?", Integer.class, bizId, customerNum);
            if (count == null || count == 0) {
                return null;
            }
        }
        // 客户存在但没有阶段时 stageId 为空
        CustomerStageInfoResp resp = new CustomerStageInfoResp();
        resp.setStageId(stageIds.isEmpty() ? null : stageIds.get(0));
        return resp;
    }

    @Override
    public void modCustomerMobiles(ModMobileReq req) {
        log.info("modCustomerMobiles: req={}", req);
        ccCustomerDetailService.updateCustomerDetail(req, null);
    }
}
