/** Stand-in for the maker's SCRM remind service (com.kuaike.scrm): records each message in scrm.remind_msg of stubs/sql/scrm.sql. */
package com.kuaike.scrm.common.service.impl;

import com.kuaike.scrm.common.service.ScrmRemindService;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class ScrmRemindServiceImpl implements ScrmRemindService {

    private static final Logger log = LoggerFactory.getLogger(ScrmRemindServiceImpl.class);

    private final JdbcTemplate jdbcTemplate;

    public ScrmRemindServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void sendMsg(String corpId, String weworkUserId, String msg) {
        if (StringUtils.isBlank(weworkUserId) || StringUtils.isBlank(msg)) {
            log.warn("remind msg without receiver or content, corpId={}, weworkUserId={}", corpId, weworkUserId);
            return;
        }
        jdbcTemplate.update("INSERT INTO scrm.remind_msg (corp_id, wework_user_id, content, create_time) VALUES (?, ?, ?, NOW())",
                corpId, weworkUserId, msg);
    }
}
