/** Stand-in for the maker's SCRM notice service (com.kuaike.scrm): records each notice in scrm.notice of stubs/sql/scrm.sql. */
package com.kuaike.scrm.common.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.service.NoticeService;
import com.kuaike.scrm.common.service.dto.req.AddNoticeReq;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class NoticeServiceImpl implements NoticeService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JdbcTemplate jdbcTemplate;

    public NoticeServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void addNotice(AddNoticeReq req) {
        if (req == null || req.getBizId() == null || req.getReceiveUserId() == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "通知缺少商户或接收人");
        }
        String extendParam = null;
        if (req.getNoticeExtendParam() != null) {
            try {
                extendParam = MAPPER.writeValueAsString(req.getNoticeExtendParam());
            } catch (JsonProcessingException e) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "通知扩展参数无法序列化: " + e.getMessage());
            }
        }
        jdbcTemplate.update("INSERT INTO scrm.notice (biz_id, type, receive_user_id, message, notice_time, customer_num, extend_param, create_time)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, NOW())",
                req.getBizId(), req.getType(), req.getReceiveUserId(), req.getMessage(), req.getNoticeTime(),
                req.getCustomerNum(), extendParam);
    }
}
