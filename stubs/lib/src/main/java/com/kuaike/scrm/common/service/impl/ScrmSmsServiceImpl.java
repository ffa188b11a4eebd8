/**
 * Stand-in for the maker's SCRM sms service (com.kuaike.scrm): answers from scrm.sms_record (短信: 号码, 内容, 发送时间,
 * 是否成功) of stubs/sql/scrm.sql.
 */
package com.kuaike.scrm.common.service.impl;

import com.google.common.collect.Lists;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.service.ScrmSmsService;
import com.kuaike.scrm.common.service.dto.AppSmsRespDto;
import com.kuaike.scrm.common.service.dto.req.SmsSendReqDto;
import com.kuaike.scrm.common.service.dto.resp.SmsCountRespDto;
import com.kuaike.scrm.common.service.dto.resp.SmsRecordDto;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Service
public class ScrmSmsServiceImpl implements ScrmSmsService {

    private static final String COLUMNS = "SELECT id, num, phone, content, send_time, is_success FROM scrm.sms_record";

    private static final RowMapper<SmsRecordDto> MAPPER = (rs, i) -> {
        SmsRecordDto dto = new SmsRecordDto();
        dto.setNum(rs.getString("num"));
        dto.setPhone(rs.getString("phone"));
        dto.setContent(rs.getString("content"));
        Timestamp time = rs.getTimestamp("send_time");
        dto.setSendTime(time == null ? null : new Date(time.getTime()));
        dto.setIsSuccess(rs.getInt("is_success"));
        return dto;
    };

    private final NamedParameterJdbcTemplate jdbc;

    public ScrmSmsServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbc = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    private static List<String> phones(List<String> mobiles) {
        if (mobiles == null) {
            return Lists.newArrayList();
        }
        return mobiles.stream().filter(StringUtils::isNotBlank).distinct().collect(Collectors.toList());
    }

    @Override
    public AppSmsRespDto recordList(List<String> mobiles, PageDto pageDto) {
        List<String> phones = phones(mobiles);
        PageDto page = pageDto == null ? new PageDto() : pageDto;
        int pageNum = page.getPageNum() == null || page.getPageNum() < 1 ? 1 : page.getPageNum();
        int pageSize = page.getPageSize() == null || page.getPageSize() < 1 ? 20 : page.getPageSize();
        page.setPageNum(pageNum);
        page.setPageSize(pageSize);
        AppSmsRespDto resp = new AppSmsRespDto();
        resp.setPageDto(page);
        if (phones.isEmpty()) {
            page.setCount(0);
            page.setCurPageCount(0);
            resp.setSmsRecordDtoList(Lists.newArrayList());
            return resp;
        }
        MapSqlParameterSource params = new MapSqlParameterSource("phones", phones)
                .addValue("limit", pageSize).addValue("offset", (pageNum - 1) * pageSize);
        Integer count = jdbc.queryForObject("SELECT COUNT(*) FROM scrm.sms_record WHERE phone IN (:phones)", params, Integer.class);
        List<SmsRecordDto> records = jdbc.query(COLUMNS + " WHERE phone IN (:phones) ORDER BY send_time DESC, id DESC LIMIT :limit OFFSET :offset",
                params, MAPPER);
        page.setCount(count == null ? 0 : count);
        page.setCurPageCount(records.size());
        resp.setSmsRecordDtoList(records);
        return resp;
    }

    @Override
    public List<SmsCountRespDto> smsCount(SmsSendReqDto req) {
        List<String> phones = req == null ? Lists.newArrayList() : phones(req.getPhones());
        if (phones.isEmpty()) {
            return Lists.newArrayList();
        }
        String sql = COLUMNS + " WHERE phone IN (:phones)" + (req.getBizId() != null ? " AND biz_id = :bizId" : "") + " ORDER BY send_time, id";
        Map<String, SmsCountRespDto> result = new LinkedHashMap<>();
        for (SmsRecordDto sms : jdbc.query(sql, new MapSqlParameterSource("phones", phones).addValue("bizId", req.getBizId()), MAPPER)) {
            SmsCountRespDto dto = result.computeIfAbsent(sms.getPhone(), phone -> {
                SmsCountRespDto d = new SmsCountRespDto();
                d.setPhone(phone);
                d.setSmsCount(0);
                d.setSmsSuccessCount(0);
                return d;
            });
            dto.setSmsCount(dto.getSmsCount() + 1);
            dto.setSmsSuccessCount(dto.getSmsSuccessCount() + (sms.getIsSuccess() == 1 ? 1 : 0));
            // 升序读, 最后一条即最近一条
            dto.setLatestSmsTime(sms.getSendTime());
            dto.setLatestSmsId(sms.getNum());
        }
        return new ArrayList<>(result.values());
    }
}
