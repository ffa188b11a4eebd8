/**
 * Stand-in for the maker's SCRM call service (com.kuaike.scrm): answers from scrm.call_record (外呼记录: 拨打人, 号码,
 * 号码类型, 拨打时间, 时长, 是否接通, 录音) of stubs/sql/scrm.sql.
 */
package com.kuaike.scrm.common.service.impl;

import com.google.common.collect.Lists;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.service.ScrmCallService;
import com.kuaike.scrm.common.service.dto.AppCallRespDto;
import com.kuaike.scrm.common.service.dto.req.AppCalledReqDto;
import com.kuaike.scrm.common.service.dto.resp.AppCalledRespDto;
import com.kuaike.scrm.common.service.dto.resp.CallRecordDto;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@Service
public class ScrmCallServiceImpl implements ScrmCallService {

    private static final String COLUMNS = "SELECT id, num, user_id, phone, call_time, call_duration, is_success, voice_url FROM scrm.call_record";

    /** 一条通话记录 */
    private static class Call {
        String num;
        Long userId;
        String phone;
        Date callTime;
        int duration;
        boolean success;
        String voiceUrl;
    }

    private static final RowMapper<Call> MAPPER = (rs, i) -> {
        Call call = new Call();
        call.num = rs.getString("num");
        call.userId = (Long) rs.getObject("user_id", Long.class);
        call.phone = rs.getString("phone");
        Timestamp time = rs.getTimestamp("call_time");
        call.callTime = time == null ? null : new Date(time.getTime());
        call.duration = rs.getInt("call_duration");
        call.success = rs.getInt("is_success") == 1;
        call.voiceUrl = rs.getString("voice_url");
        return call;
    };

    private final NamedParameterJdbcTemplate jdbc;

    public ScrmCallServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbc = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    private static <T> List<T> nonNull(Collection<T> values) {
        if (values == null) {
            return Lists.newArrayList();
        }
        return values.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
    }

    /** 按请求里给出的条件查通话记录, 按拨打时间升序 */
    private List<Call> query(AppCalledReqDto req, boolean byPhones, boolean byUsers) {
        StringBuilder sql = new StringBuilder(COLUMNS).append(" WHERE 1 = 1");
        MapSqlParameterSource params = new MapSqlParameterSource();
        if (byPhones) {
            sql.append(" AND phone IN (:phones)");
            params.addValue("phones", nonNull(req.getPhones()));
        }
        if (byUsers) {
            sql.append(" AND user_id IN (:userIds)");
            params.addValue("userIds", nonNull(req.getUserIds()));
        }
        if (req.getBizId() != null) {
            sql.append(" AND biz_id = :bizId");
            params.addValue("bizId", req.getBizId());
        }
        if (req.getUserId() != null) {
            sql.append(" AND user_id = :userId");
            params.addValue("userId", req.getUserId());
        }
        if (req.getUserType() != null) {
            sql.append(" AND user_type = :userType");
            params.addValue("userType", req.getUserType());
        }
        if (req.getStartTime() != null) {
            sql.append(" AND call_time >= :startTime");
            params.addValue("startTime", req.getStartTime());
        }
        if (req.getEndTime() != null) {
            sql.append(" AND call_time <= :endTime");
            params.addValue("endTime", req.getEndTime());
        }
        sql.append(" ORDER BY call_time, id");
        return jdbc.query(sql.toString(), params, MAPPER);
    }

    @Override
    public List<AppCalledRespDto> callCount(AppCalledReqDto req) {
        if (req == null || nonNull(req.getPhones()).isEmpty()) {
            return Lists.newArrayList();
        }
        Map<String, AppCalledRespDto> result = new LinkedHashMap<>();
        for (Call call : query(req, true, false)) {
            AppCalledRespDto dto = result.computeIfAbsent(call.phone, phone -> {
                AppCalledRespDto d = new AppCalledRespDto();
                d.setPhone(phone);
                d.setCallCount(0);
                d.setSuccessCount(0);
                return d;
            });
            dto.setCallCount(dto.getCallCount() + 1);
            dto.setSuccessCount(dto.getSuccessCount() + (call.success ? 1 : 0));
            dto.setCalled(true);
            // 升序读, 最后一条即最近一次
            dto.setLatestCallTime(call.callTime);
            dto.setLatestCallDuration(call.duration);
            dto.setLatestCallRecordId(call.num);
            dto.setVoiceUrl(call.voiceUrl);
        }
        return new ArrayList<>(result.values());
    }

    @Override
    public List<AppCalledRespDto> called(AppCalledReqDto req) {
        List<String> phones = req == null ? Lists.newArrayList() : nonNull(req.getPhones());
        if (phones.isEmpty()) {
            return Lists.newArrayList();
        }
        List<String> calledPhones = query(req, true, false).stream().map(call -> call.phone).distinct().collect(Collectors.toList());
        List<AppCalledRespDto> result = Lists.newArrayList();
        for (String phone : phones) {
            AppCalledRespDto dto = new AppCalledRespDto();
            dto.setPhone(phone);
            dto.setCalled(calledPhones.contains(phone));
            result.add(dto);
        }
        return result;
    }

    @Override
    public List<AppCalledRespDto> batchCallCount(AppCalledReqDto req) {
        if (req == null || nonNull(req.getUserIds()).isEmpty()) {
            return Lists.newArrayList();
        }
        Map<Long, AppCalledRespDto> result = new LinkedHashMap<>();
        for (Call call : query(req, false, true)) {
            AppCalledRespDto dto = result.computeIfAbsent(call.userId, userId -> {
                AppCalledRespDto d = new AppCalledRespDto();
                d.setUserId(userId);
                d.setCallCount(0);
                d.setSuccessCount(0);
                return d;
            });
            dto.setCallCount(dto.getCallCount() + 1);
            dto.setSuccessCount(dto.getSuccessCount() + (call.success ? 1 : 0));
            dto.setCalled(true);
        }
        return new ArrayList<>(result.values());
    }

    private static CallRecordDto toRecord(Call call) {
        CallRecordDto dto = new CallRecordDto();
        dto.setNum(call.num);
        dto.setPhone(call.phone);
        dto.setCallTime(call.callTime);
        dto.setCallDuration(call.duration);
        dto.setVoiceUrl(call.voiceUrl);
        return dto;
    }

    @Override
    public List<CallRecordDto> recordList(List<String> callRecordNums) {
        List<String> nums = nonNull(callRecordNums);
        if (nums.isEmpty()) {
            return Lists.newArrayList();
        }
        return jdbc.query(COLUMNS + " WHERE num IN (:nums) ORDER BY call_time, id", new MapSqlParameterSource("nums", nums), MAPPER)
                .stream().map(ScrmCallServiceImpl::toRecord).collect(Collectors.toList());
    }

    @Override
    public AppCallRespDto recordList(List<String> mobiles, PageDto pageDto) {
        List<String> phones = nonNull(mobiles).stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        PageDto page = pageDto == null ? new PageDto() : pageDto;
        int pageNum = page.getPageNum() == null || page.getPageNum() < 1 ? 1 : page.getPageNum();
        int pageSize = page.getPageSize() == null || page.getPageSize() < 1 ? 20 : page.getPageSize();
        page.setPageNum(pageNum);
        page.setPageSize(pageSize);
        AppCallRespDto resp = new AppCallRespDto();
        resp.setPageDto(page);
        if (phones.isEmpty()) {
            page.setCount(0);
            page.setCurPageCount(0);
            resp.setCallRecordDtoList(Lists.newArrayList());
            return resp;
        }
        MapSqlParameterSource params = new MapSqlParameterSource("phones", phones)
                .addValue("limit", pageSize).addValue("offset", (pageNum - 1) * pageSize);
        Integer count = jdbc.queryForObject("SELECT COUNT(*) FROM scrm.call_record WHERE phone IN (:phones)", params, Integer.class);
        List<CallRecordDto> records = jdbc.query(COLUMNS + " WHERE phone IN (:phones) ORDER BY call_time DESC, id DESC LIMIT :limit OFFSET :offset",
                params, MAPPER).stream().map(ScrmCallServiceImpl::toRecord).collect(Collectors.toList());
        page.setCount(count == null ? 0 : count);
        page.setCurPageCount(records.size());
        resp.setCallRecordDtoList(records);
        return resp;
    }
}
