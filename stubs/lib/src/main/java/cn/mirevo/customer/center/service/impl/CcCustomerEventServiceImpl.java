/** Stand-in for the maker's customer center (cn.mirevo.customer.center): records into customer_center.customer_event of stubs/sql/customer_center.sql. */
package cn.mirevo.customer.center.service.impl;

import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import com.alibaba.fastjson.JSON;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import java.util.Date;

/**
 * 客户事件服务：事件内容以 JSON 存在 customer_event.event_data
 */
@Service
public class CcCustomerEventServiceImpl implements CcCustomerEventService {

    private static final Logger log = LoggerFactory.getLogger(CcCustomerEventServiceImpl.class);

    private final JdbcTemplate jdbcTemplate;

    public CcCustomerEventServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void add(CustomerEventReq req) {
        if (req == null || req.getBizId() == null || StringUtils.isBlank(req.getEventType())) {
            log.warn("add event: bizId or eventType missing, req={}", req);
            return;
        }
        jdbcTemplate.update("INSERT INTO customer_center.customer_event "
                        + "(biz_id, customer_num, source, event_type, event_data, event_time) VALUES (?, ?, ?, ?, ?, ?)",
                req.getBizId(), req.getCustomerNum(), req.getSource(), req.getEventType(),
                req.getEventData() == null ? null : JSON.toJSONString(req.getEventData()),
                req.getEventTime() == null ? new Date() : req.getEventTime());
    }
}
