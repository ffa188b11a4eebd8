/** Stand-in for the maker's customer center (cn.mirevo.customer.center): answers from customer_center.follow_record of stubs/sql/customer_center.sql. */
package cn.mirevo.customer.center.service.impl;

import cn.mirevo.customer.center.dto.req.follow.FollowQueryParams;
import cn.mirevo.customer.center.dto.req.follow.FollowReq;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;
import cn.mirevo.customer.center.dto.resp.FollowListResp;
import cn.mirevo.customer.center.dto.resp.FollowResp;
import cn.mirevo.customer.center.service.CcCustomerFollowRecordService;
import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 客户跟进记录服务：跟进内容 JsonContentDto 以 JSON 存在 follow_record.json_content
 */
@Service
public class CcCustomerFollowRecordServiceImpl implements CcCustomerFollowRecordService {

    private static final Logger log = LoggerFactory.getLogger(CcCustomerFollowRecordServiceImpl.class);

    private static final String COLUMNS = "SELECT customer_num, follow_time, user_id, source, wework_user_name, json_content "
            + "FROM customer_center.follow_record ";

    private static final RowMapper<FollowResp> ROW_MAPPER = (rs, i) -> {
        FollowResp resp = new FollowResp();
        resp.setCustomerNum(rs.getString("customer_num"));
        Timestamp followTime = rs.getTimestamp("follow_time");
        resp.setFollowTime(followTime == null ? null : new Date(followTime.getTime()));
        resp.setUserId(rs.getObject("user_id") == null ? null : rs.getLong("user_id"));
        resp.setSource(rs.getString("source"));
        resp.setWeworkUserName(rs.getString("wework_user_name"));
        String json = rs.getString("json_content");
        resp.setJsonContent(StringUtils.isBlank(json) ? new JsonContentDto() : JSON.parseObject(json, JsonContentDto.class));
        return resp;
    };

    private final NamedParameterJdbcTemplate jdbc;

    public CcCustomerFollowRecordServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbc = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    @Override
    public void add(FollowReq req) {
        if (req == null || req.getBizId() == null || StringUtils.isBlank(req.getCustomerNum())
                || req.getFollowType() == null) {
            log.warn("add follow record: bizId, customerNum or followType missing, req={}", req);
            return;
        }
        MapSqlParameterSource params = new MapSqlParameterSource("bizId", req.getBizId())
                .addValue("num", req.getCustomerNum())
                .addValue("productLineId", req.getProductLineId())
                .addValue("source", req.getSource())
                .addValue("followType", req.getFollowType())
                .addValue("followTime", req.getFollowTime() == null ? new Date() : req.getFollowTime())
                .addValue("userId", req.getUserId())
                .addValue("viewContent", req.getViewContent())
                .addValue("jsonContent", req.getJsonContent() == null ? null : JSON.toJSONString(req.getJsonContent()));
        jdbc.update("INSERT INTO customer_center.follow_record (biz_id, customer_num, product_line_id, source, follow_type, "
                + "follow_time, user_id, view_content, json_content) VALUES (:bizId, :num, :productLineId, :source, "
                + ":followType, :followTime, :userId, :viewContent, :jsonContent)", params);
    }

    @Override
    public void addBatch(Long bizId, String source, List<FollowReq> reqs) {
        if (reqs == null) {
            return;
        }
        for (FollowReq req : reqs) {
            if (req == null) {
                continue;
            }
            if (req.getBizId() == null) {
                req.setBizId(bizId);
            }
            if (req.getSource() == null) {
                req.setSource(source);
            }
            add(req);
        }
    }

    @Override
    public FollowListResp list(FollowQueryParams params) {
        FollowListResp resp = new FollowListResp();
        resp.setList(Lists.newArrayList());
        if (params == null) {
            return resp;
        }
        PageDto pageDto = params.getPageDto();
        resp.setPageDto(pageDto);
        List<String> nums = customerNums(params);
        if (params.getBizId() == null || nums.isEmpty()) {
            if (pageDto != null) {
                pageDto.setCount(0);
                pageDto.setCurPageCount(0);
            }
            return resp;
        }
        MapSqlParameterSource sqlParams = new MapSqlParameterSource();
        String where = where(params, nums, sqlParams);
        String sql = COLUMNS + where + "ORDER BY follow_time DESC, id DESC";
        if (pageDto != null) {
            Integer count = jdbc.queryForObject("SELECT COUNT(*) FROM customer_center.follow_record " + where,
                    sqlParams, Integer.class);
            pageDto.setCount(count == null ? 0 : count);
            sql += " LIMIT :offset, :size";
            sqlParams.addValue("offset", pageDto.getOffset())
                    .addValue("size", pageDto.getPageSize() == null ? 20 : pageDto.getPageSize());
        }
        resp.setList(jdbc.query(sql, sqlParams, ROW_MAPPER));
        if (pageDto != null) {
            pageDto.setCurPageCount(resp.getList().size());
        }
        return resp;
    }

    @Override
    public Map<String, List<FollowResp>> listBatch(FollowQueryParams params) {
        Map<String, List<FollowResp>> result = Maps.newHashMap();
        List<String> nums = params == null ? Lists.newArrayList() : customerNums(params);
        if (params == null || params.getBizId() == null || nums.isEmpty()) {
            return result;
        }
        MapSqlParameterSource sqlParams = new MapSqlParameterSource();
        String sql = COLUMNS + where(params, nums, sqlParams) + "ORDER BY follow_time DESC, id DESC";
        for (FollowResp resp : jdbc.query(sql, sqlParams, ROW_MAPPER)) {
            result.computeIfAbsent(resp.getCustomerNum(), k -> Lists.newArrayList()).add(resp);
        }
        return result;
    }

    @Override
    public void mergeFollowRecord(Long bizId, String mainCustomerNum, List<String> oldCustomerNums) {
        List<String> olds = CcCustomerNumServiceImpl.notBlank(oldCustomerNums).stream()
                .filter(num -> !num.equals(mainCustomerNum)).collect(Collectors.toList());
        if (bizId == null || StringUtils.isBlank(mainCustomerNum) || olds.isEmpty()) {
            return;
        }
        int count = jdbc.update("UPDATE customer_center.follow_record SET customer_num = :main "
                        + "WHERE biz_id = :bizId AND customer_num IN (:olds)",
                new MapSqlParameterSource("bizId", bizId).addValue("main", mainCustomerNum).addValue("olds", olds));
        log.info("mergeFollowRecord: bizId={}, {} -> {}, records {}", bizId, olds, mainCustomerNum, count);
    }

    private static List<String> customerNums(FollowQueryParams params) {
        List<String> nums = Lists.newArrayList();
        if (StringUtils.isNotBlank(params.getCustomerNum())) {
            nums.add(params.getCustomerNum());
        }
        if (params.getCustomerNums() != null) {
            nums.addAll(params.getCustomerNums());
        }
        return CcCustomerNumServiceImpl.notBlank(nums);
    }

    private static String where(FollowQueryParams params, List<String> nums, MapSqlParameterSource sqlParams) {
        sqlParams.addValue("bizId", params.getBizId()).addValue("nums", nums);
        String where = "WHERE biz_id = :bizId AND customer_num IN (:nums) ";
        List<Integer> types = params.getFollowTypes() == null ? Lists.newArrayList()
                : params.getFollowTypes().stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (!types.isEmpty()) {
            where += "AND follow_type IN (:types) ";
            sqlParams.addValue("types", types);
        }
        return where;
    }
}
