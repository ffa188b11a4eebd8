/** Stand-in for the maker's customer center (cn.mirevo.customer.center): answers from customer_center.customer_binding of stubs/sql/customer_center.sql. */
package cn.mirevo.customer.center.service.impl;

import cn.mirevo.customer.center.dto.req.BatchSetBindingReq;
import cn.mirevo.customer.center.dto.req.CustomerBindReq;
import cn.mirevo.customer.center.dto.req.SetBindingReq;
import cn.mirevo.customer.center.dto.resp.CustomerBindingResp;
import cn.mirevo.customer.center.service.CcCustomerBindService;
import com.google.common.collect.Lists;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 客户绑定成员服务：每个客户在每条产品线上每个成员一条，解绑时记下解绑时间
 */
@Service
public class CcCustomerBindServiceImpl implements CcCustomerBindService {

    private static final Logger log = LoggerFactory.getLogger(CcCustomerBindServiceImpl.class);

    private final JdbcTemplate jdbcTemplate;

    public CcCustomerBindServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void setBinding(SetBindingReq req) {
        if (req == null) {
            return;
        }
        save(req.getBizId(), req.getSource(), req.getCustomerNum(), req.getProductLineId(), req.getUserId(),
                req.getIsDeleted(), req.getDeleteTime());
    }

    @Override
    public void batchSetBinding(BatchSetBindingReq req) {
        if (req == null || req.getList() == null) {
            return;
        }
        for (CustomerBindReq it : req.getList()) {
            save(req.getBizId(), req.getSource(), it.getCustomerNum(), it.getProductLineId(), it.getUserId(),
                    it.getIsDeleted(), it.getDeleteTime());
        }
    }

    @Override
    public List<CustomerBindingResp> binding(SetBindingReq req) {
        if (req == null || req.getBizId() == null || StringUtils.isBlank(req.getCustomerNum())) {
            return Lists.newArrayList();
        }
        List<Object> args = Lists.newArrayList(req.getBizId(), req.getCustomerNum());
        String sql = "SELECT DISTINCT user_id FROM customer_center.customer_binding "
                + "WHERE biz_id = ? AND customer_num = ? AND is_deleted = 0";
        if (req.getProductLineId() != null) {
            sql += " AND product_line_id = ?";
            args.add(req.getProductLineId());
        }
        List<Long> userIds = jdbcTemplate.queryForList(sql + " ORDER BY user_id", Long.class, args.toArray());
        List<CustomerBindingResp> result = new ArrayList<>();
        for (Long userId : userIds) {
            CustomerBindingResp resp = new CustomerBindingResp();
            resp.setUserId(userId);
            result.add(resp);
        }
        return result;
    }

    private void save(Long bizId, String source, String customerNum, String productLineId, Long userId,
                      Integer isDeleted, Date deleteTime) {
        if (bizId == null || StringUtils.isBlank(customerNum) || userId == null) {
            log.warn("setBinding: bizId, customerNum or userId missing, bizId={}, customerNum={}, userId={}",
                    bizId, customerNum, userId);
            return;
        }
        int deleted = isDeleted == null ? 0 : isDeleted;
        Date time = deleted == 1 && deleteTime == null ? new Date() : deleteTime;
        jdbcTemplate.update("INSERT INTO customer_center.customer_binding (biz_id, customer_num, product_line_id, user_id, "
                        + "is_deleted, delete_time, source) VALUES (?, ?, ?, ?, ?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE is_deleted = VALUES(is_deleted), delete_time = VALUES(delete_time), "
                        + "source = VALUES(source), update_time = NOW()",
                bizId, customerNum, StringUtils.defaultString(productLineId), userId, deleted,
                deleted == 1 ? time : null, source);
    }
}
