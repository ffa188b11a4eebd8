/** Stand-in for the maker's customer center (cn.mirevo.customer.center): writes customer_center.customer_stage of stubs/sql/customer_center.sql. */
package cn.mirevo.customer.center.service.impl;

import cn.mirevo.customer.center.dto.req.BatchSetStageReq;
import cn.mirevo.customer.center.dto.req.CustomerStageReq;
import cn.mirevo.customer.center.dto.req.SetStageReq;
import cn.mirevo.customer.center.service.CcCustomerStageService;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 客户阶段服务：每个客户在每条产品线上一条阶段
 */
@Service
public class CcCustomerStageServiceImpl implements CcCustomerStageService {

    private static final Logger log = LoggerFactory.getLogger(CcCustomerStageServiceImpl.class);

    private final JdbcTemplate jdbcTemplate;

    public CcCustomerStageServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void setStage(SetStageReq req) {
        if (req == null) {
            return;
        }
        save(req.getBizId(), req.getSource(), req.getCustomerNum(), req.getProductLineId(), req.getStageId(),
                req.getFinalStageId(), req.getStageReason(), req.getRemark());
    }

    @Override
    public void batchSetStage(BatchSetStageReq req) {
        if (req == null || req.getList() == null) {
            return;
        }
        for (CustomerStageReq it : req.getList()) {
            save(req.getBizId(), req.getSource(), it.getCustomerNum(), it.getProductLineId(), it.getStageId(),
                    it.getFinalStageId(), it.getStageReason(), it.getRemark());
        }
    }

    @Override
    public void updateStage(Long bizId, String oldCustomerNum, String newCustomerNum) {
        if (bizId == null || StringUtils.isAnyBlank(oldCustomerNum, newCustomerNum)
                || oldCustomerNum.equals(newCustomerNum)) {
            return;
        }
        int moved = jdbcTemplate.update("UPDATE IGNORE customer_center.customer_stage SET customer_num = ? "
                + "WHERE biz_id = ? AND customer_num = ?", newCustomerNum, bizId, oldCustomerNum);
        jdbcTemplate.update("DELETE FROM customer_center.customer_stage WHERE biz_id = ? AND customer_num = ?",
                bizId, oldCustomerNum);
        log.info("updateStage: bizId={}, {} -> {}, moved {}", bizId, oldCustomerNum, newCustomerNum, moved);
    }

    private void save(Long bizId, String source, String customerNum, String productLineId, Long stageId,
                      Long finalStageId, String stageReason, String remark) {
        if (bizId == null || StringUtils.isBlank(customerNum)) {
            log.warn("setStage: bizId or customerNum missing, bizId={}, customerNum={}", bizId, customerNum);
            return;
        }
        jdbcTemplate.update("INSERT INTO customer_center.customer_stage (biz_id, customer_num, product_line_id, stage_id, "
                        + "final_stage_id, stage_reason, remark, source, update_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, NOW()) "
                        + "ON DUPLICATE KEY UPDATE stage_id = VALUES(stage_id), final_stage_id = VALUES(final_stage_id), "
                        + "stage_reason = VALUES(stage_reason), remark = VALUES(remark), source = VALUES(source), "
                        + "update_time = NOW()",
                bizId, customerNum, StringUtils.defaultString(productLineId), stageId, finalStageId, stageReason, remark,
                source);
    }
}
