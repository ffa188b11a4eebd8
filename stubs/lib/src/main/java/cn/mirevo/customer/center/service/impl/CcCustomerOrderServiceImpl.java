/** Stand-in for the maker's customer center (cn.mirevo.customer.center): answers from customer_center.customer_order of stubs/sql/customer_center.sql. */
package cn.mirevo.customer.center.service.impl;

import cn.mirevo.customer.center.dto.req.OrderStatisticsResp;
import cn.mirevo.customer.center.dto.req.QueryOrderListReq;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.dto.req.order.PayAmountReq;
import cn.mirevo.customer.center.dto.req.order.RefundReq;
import cn.mirevo.customer.center.dto.resp.CustomerAndOrderResp;
import cn.mirevo.customer.center.dto.resp.CustomerOrderAmountResq;
import cn.mirevo.customer.center.dto.resp.CustomerOrderInfoResp;
import cn.mirevo.customer.center.dto.resp.CustomerOrderSimpleInfoResp;
import cn.mirevo.customer.center.dto.resp.OrderListResp;
import cn.mirevo.customer.center.dto.resp.PageCustomerOrderResp;
import cn.mirevo.customer.center.dto.resp.PageOrderListResp;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 客户订单服务：订单及其实收、退款金额（分），user_id 为成单成员
 */
@Service
public class CcCustomerOrderServiceImpl implements CcCustomerOrderService {

    private static final String FROM = " FROM customer_center.customer_order ";

    private static final String ORDER_COLUMNS = "SELECT order_no, customer_num, customer_name, customer_mobile, "
            + "product_line_id, sku_id, sku_no, sku_name, order_amount, paid_amount, refund_amount, order_time, refund_time, "
            + "user_id, create_by" + FROM;

    private static final RowMapper<CustomerOrderInfoResp> ORDER_MAPPER = (rs, i) -> {
        CustomerOrderInfoResp resp = new CustomerOrderInfoResp();
        resp.setOrderNo(rs.getString("order_no"));
        resp.setCustomerNum(rs.getString("customer_num"));
        resp.setCustomerName(rs.getString("customer_name"));
        resp.setProductLineId(longOf(rs, "product_line_id"));
        resp.setSkuNo(rs.getString("sku_no"));
        resp.setSkuName(rs.getString("sku_name"));
        resp.setOrderAmount(rs.getLong("order_amount"));
        resp.setPaidAmount(rs.getLong("paid_amount"));
        resp.setRefundAmount(rs.getLong("refund_amount"));
        resp.setOrderTime(dateOf(rs, "order_time"));
        resp.setRefundTime(dateOf(rs, "refund_time"));
        resp.setUserId(longOf(rs, "user_id"));
        resp.setCreateBy(longOf(rs, "create_by"));
        return resp;
    };

    private final NamedParameterJdbcTemplate jdbc;

    public CcCustomerOrderServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbc = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    @Override
    public PageCustomerOrderResp queryByCustomerNum(Long bizId, List<String> customerNums, PageDto pageDto) {
        List<String> nums = CcCustomerNumServiceImpl.notBlank(customerNums);
        Where where = new Where(bizId);
        if (bizId == null || nums.isEmpty()) {
            where.sql.append(" AND 1 = 0");
        } else {
            where.in("customer_num", nums);
        }
        return page(where, pageDto);
    }

    @Override
    public PageCustomerOrderResp queryCustomerOrderList(Long bizId, Long userId, String skuName, List<String> customerNums,
                                                        Long orderTimeBegin, Long orderTimeEnd, PageDto pageDto) {
        return page(userOrders(bizId, userId, skuName, customerNums, orderTimeBegin, orderTimeEnd), pageDto);
    }

    @Override
    public CustomerAndOrderResp countCustomerAndOrder(Long bizId, Long userId, String skuName, Long orderTimeBegin,
                                                      Long orderTimeEnd) {
        if (bizId == null) {
            return null;
        }
        Where where = userOrders(bizId, userId, skuName, null, orderTimeBegin, orderTimeEnd);
        CustomerAndOrderResp resp = new CustomerAndOrderResp();
        resp.setCustomerNums(jdbc.queryForList("SELECT DISTINCT customer_num" + FROM + where.sql + " ORDER BY customer_num",
                where.params, String.class));
        Integer count = jdbc.queryForObject("SELECT COUNT(*)" + FROM + where.sql, where.params, Integer.class);
        resp.setOrderCount(count == null ? 0 : count);
        return resp;
    }

    @Override
    public List<OrderStatisticsResp> queryByCustomerNums(Long bizId, Collection<String> customerNums) {
        Map<String, OrderStatisticsResp> result = new LinkedHashMap<>();
        for (CustomerOrderInfoResp order : orders(bizId, null, customerNums, "ORDER BY order_time, id")) {
            OrderStatisticsResp stat = result.computeIfAbsent(order.getCustomerNum(), num -> {
                OrderStatisticsResp it = new OrderStatisticsResp();
                it.setCustomerNum(num);
                it.setOrderCount(0);
                it.setTotalPaidAmount(0L);
                it.setTotalRefundAmount(0L);
                return it;
            });
            stat.setOrderCount(stat.getOrderCount() + 1);
            stat.setTotalPaidAmount(stat.getTotalPaidAmount() + order.getPaidAmount());
            stat.setTotalRefundAmount(stat.getTotalRefundAmount() + order.getRefundAmount());
            // 按下单时间升序，最后一单即最近一单
            stat.setLastOrderNo(order.getOrderNo());
            stat.setLastOrderTime(order.getOrderTime());
        }
        return Lists.newArrayList(result.values());
    }

    @Override
    public List<CustomerOrderInfoResp> queryOrderListByUserAndCustomerNums(Long bizId, Long userId,
                                                                           Collection<String> customerNums) {
        return orders(bizId, userId, customerNums, "ORDER BY order_time DESC, id DESC");
    }

    @Override
    public List<CustomerOrderAmountResq> sumAmountByCustomerNum(Long bizId, Collection<String> customerNums) {
        return sumAmount(bizId, null, customerNums);
    }

    @Override
    public List<CustomerOrderAmountResq> sumAmountByUserAndCustomerNum(Long bizId, Long userId,
                                                                       Collection<String> customerNums) {
        if (userId == null) {
            return Lists.newArrayList();
        }
        return sumAmount(bizId, userId, customerNums);
    }

    @Override
    public CustomerOrderSimpleInfoResp queryCustomerFirstOrderSimpleInfoByCustomerNums(Long bizId, String customerNum) {
        if (bizId == null || StringUtils.isBlank(customerNum)) {
            return null;
        }
        List<CustomerOrderSimpleInfoResp> list = jdbc.query("SELECT order_time, order_amount, sku_name, sku_id" + FROM
                        + "WHERE biz_id = :bizId AND customer_num = :num ORDER BY order_time, id LIMIT 1",
                new MapSqlParameterSource("bizId", bizId).addValue("num", customerNum),
                (rs, i) -> {
                    CustomerOrderSimpleInfoResp resp = new CustomerOrderSimpleInfoResp();
                    resp.setOrderTime(dateOf(rs, "order_time"));
                    resp.setOrderAmount(rs.getLong("order_amount"));
                    resp.setSkuName(rs.getString("sku_name"));
                    resp.setSkuId(rs.getString("sku_id"));
                    return resp;
                });
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Map<Long, Long> countPayAmountByOrderTime(PayAmountReq req) {
        if (req == null) {
            return Maps.newHashMap();
        }
        return sumByUser(req.getBizId(), "paid_amount", "order_time", req.getStartTime(), req.getEndTime(), req.getUserIds());
    }

    @Override
    public Map<Long, Long> countRefundAmount(RefundReq req) {
        if (req == null) {
            return Maps.newHashMap();
        }
        return sumByUser(req.getBizId(), "refund_amount", "refund_time", req.getStartTime(), req.getEndTime(), req.getUserIds());
    }

    @Override
    public Map<Long, List<String>> countCustomers(Long bizId, Date startTime, Date endTime, Set<Long> userIds,
                                                  Long leastAmount) {
        Map<Long, List<String>> result = Maps.newHashMap();
        if (bizId == null) {
            return result;
        }
        Where where = new Where(bizId);
        where.sql.append(" AND user_id IS NOT NULL");
        where.range("order_time", startTime, endTime);
        where.in("user_id", userIds);
        if (leastAmount != null) {
            where.sql.append(" AND paid_amount >= :leastAmount");
            where.params.addValue("leastAmount", leastAmount);
        }
        jdbc.query("SELECT DISTINCT user_id, customer_num" + FROM + where.sql + " ORDER BY user_id, customer_num",
                where.params, rs -> {
                    result.computeIfAbsent(rs.getLong("user_id"), k -> Lists.newArrayList()).add(rs.getString("customer_num"));
                });
        return result;
    }

    @Override
    public List<String> queryAllOrderCustomers(OrderReq req) {
        if (req == null || req.getBizId() == null) {
            return Lists.newArrayList();
        }
        Where where = new Where(req.getBizId());
        where.range("order_time", req.getOrderTimeStart(), req.getOrderTimeEnd());
        if (StringUtils.isNotBlank(req.getOrderSource())) {
            where.sql.append(" AND order_source = :orderSource");
            where.params.addValue("orderSource", req.getOrderSource());
        }
        where.in("customer_num", CcCustomerNumServiceImpl.notBlank(req.getCustomerNums()));
        where.in("user_id", req.getUserIds());
        if (StringUtils.isNotBlank(req.getOrderNo())) {
            where.sql.append(" AND order_no = :orderNo");
            where.params.addValue("orderNo", req.getOrderNo().trim());
        }
        List<String> skuIds = CcCustomerNumServiceImpl.notBlank(req.getSkuIds());
        if (!skuIds.isEmpty()) {
            where.sql.append(" AND (sku_id IN (:skuIds) OR sku_no IN (:skuIds))");
            where.params.addValue("skuIds", skuIds);
        }
        return jdbc.queryForList("SELECT DISTINCT customer_num" + FROM + where.sql + " ORDER BY customer_num",
                where.params, String.class);
    }

    @Override
    public PageOrderListResp orderList(QueryOrderListReq req) {
        PageOrderListResp resp = new PageOrderListResp();
        resp.setList(Lists.newArrayList());
        if (req == null) {
            return resp;
        }
        List<String> nums = CcCustomerNumServiceImpl.notBlank(req.getCustomerNums());
        Where where = new Where(req.getBizId());
        if (req.getBizId() == null || nums.isEmpty()) {
            where.sql.append(" AND 1 = 0");
        } else {
            where.in("customer_num", nums);
        }
        String sql = "SELECT customer_mobile" + FROM + where.sql + " ORDER BY order_time DESC, id DESC"
                + limit(where, req.getPageDto());
        resp.setList(jdbc.query(sql, where.params, (rs, i) -> {
            OrderListResp it = new OrderListResp();
            it.setCustomerMobile(rs.getString("customer_mobile"));
            return it;
        }));
        if (req.getPageDto() != null) {
            req.getPageDto().setCurPageCount(resp.getList().size());
        }
        return resp;
    }

    private Where userOrders(Long bizId, Long userId, String skuName, List<String> customerNums, Long orderTimeBegin,
                             Long orderTimeEnd) {
        Where where = new Where(bizId);
        if (userId != null) {
            where.sql.append(" AND user_id = :userId");
            where.params.addValue("userId", userId);
        }
        if (StringUtils.isNotBlank(skuName)) {
            where.sql.append(" AND sku_name LIKE CONCAT('%', :skuName, '%')");
            where.params.addValue("skuName", skuName.trim());
        }
        where.in("customer_num", CcCustomerNumServiceImpl.notBlank(customerNums));
        where.range("order_time", orderTimeBegin == null ? null : new Date(orderTimeBegin),
                orderTimeEnd == null ? null : new Date(orderTimeEnd));
        return where;
    }

    private PageCustomerOrderResp page(Where where, PageDto pageDto) {
        PageCustomerOrderResp resp = new PageCustomerOrderResp();
        resp.setPageDto(pageDto);
        resp.setList(jdbc.query(ORDER_COLUMNS + where.sql + " ORDER BY order_time DESC, id DESC" + limit(where, pageDto),
                where.params, ORDER_MAPPER));
        if (pageDto != null) {
            pageDto.setCurPageCount(resp.getList().size());
        }
        return resp;
    }

    /**
     * 有分页时先回填总数，返回 LIMIT 子句
     */
    private String limit(Where where, PageDto pageDto) {
        if (pageDto == null) {
            return "";
        }
        Integer count = jdbc.queryForObject("SELECT COUNT(*)" + FROM + where.sql, where.params, Integer.class);
        pageDto.setCount(count == null ? 0 : count);
        where.params.addValue("offset", pageDto.getOffset())
                .addValue("size", pageDto.getPageSize() == null ? 20 : pageDto.getPageSize());
        return " LIMIT :offset, :size";
    }

    private List<CustomerOrderInfoResp> orders(Long bizId, Long userId, Collection<String> customerNums, String orderBy) {
        List<String> nums = CcCustomerNumServiceImpl.notBlank(customerNums);
        if (bizId == null || nums.isEmpty()) {
            return Lists.newArrayList();
        }
        Where where = new Where(bizId);
        where.in("customer_num", nums);
        if (userId != null) {
            where.sql.append(" AND user_id = :userId");
            where.params.addValue("userId", userId);
        }
        return jdbc.query(ORDER_COLUMNS + where.sql + " " + orderBy, where.params, ORDER_MAPPER);
    }

    private List<CustomerOrderAmountResq> sumAmount(Long bizId, Long userId, Collection<String> customerNums) {
        List<String> nums = CcCustomerNumServiceImpl.notBlank(customerNums);
        if (bizId == null || nums.isEmpty()) {
            return Lists.newArrayList();
        }
        Where where = new Where(bizId);
        where.in("customer_num", nums);
        if (userId != null) {
            where.sql.append(" AND user_id = :userId");
            where.params.addValue("userId", userId);
        }
        return jdbc.query("SELECT customer_num, COUNT(*) AS order_count, SUM(paid_amount) AS paid_amount, "
                        + "SUM(refund_amount) AS refund_amount" + FROM + where.sql + " GROUP BY customer_num ORDER BY customer_num",
                where.params, (rs, i) -> {
                    CustomerOrderAmountResq resq = new CustomerOrderAmountResq();
                    resq.setCustomerNum(rs.getString("customer_num"));
                    resq.setOrderCount(rs.getInt("order_count"));
                    resq.setPaidAmount(rs.getLong("paid_amount"));
                    resq.setRefundAmount(rs.getLong("refund_amount"));
                    return resq;
                });
    }

    private Map<Long, Long> sumByUser(Long bizId, String amountColumn, String timeColumn, Date startTime, Date endTime,
                                      Set<Long> userIds) {
        Map<Long, Long> result = Maps.newHashMap();
        if (bizId == null) {
            return result;
        }
        Where where = new Where(bizId);
        where.sql.append(" AND user_id IS NOT NULL AND ").append(amountColumn).append(" > 0");
        where.range(timeColumn, startTime, endTime);
        where.in("user_id", userIds);
        jdbc.query("SELECT user_id, SUM(" + amountColumn + ") AS amount" + FROM + where.sql + " GROUP BY user_id",
                where.params, rs -> {
                    result.put(rs.getLong("user_id"), rs.getLong("amount"));
                });
        return result;
    }

    private static Long longOf(ResultSet rs, String column) throws SQLException {
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    private static Date dateOf(ResultSet rs, String column) throws SQLException {
        Timestamp value = rs.getTimestamp(column);
        return value == null ? null : new Date(value.getTime());
    }

    /**
     * WHERE 子句及其参数
     */
    private static final class Where {

        private final StringBuilder sql = new StringBuilder("WHERE biz_id = :bizId");

        private final MapSqlParameterSource params = new MapSqlParameterSource();

        private Where(Long bizId) {
            params.addValue("bizId", bizId);
        }

        /**
         * 值为空时不加条件
         */
        private void in(String column, Collection<?> values) {
            if (values == null) {
                return;
            }
            List<?> list = values.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
            if (list.isEmpty()) {
                return;
            }
            sql.append(" AND ").append(column).append(" IN (:").append(column).append("_in)");
            params.addValue(column + "_in", list);
        }

        private void range(String column, Date start, Date end) {
            if (start != null) {
                sql.append(" AND ").append(column).append(" >= :").append(column).append("_start");
                params.addValue(column + "_start", start);
            }
            if (end != null) {
                sql.append(" AND ").append(column).append(" <= :").append(column).append("_end");
                params.addValue(column + "_end", end);
            }
        }
    }
}
