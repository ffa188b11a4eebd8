/** Stand-in for the maker's customer center (cn.mirevo.customer.center): answers from customer_center.customer, customer_mobile and customer_identity of stubs/sql/customer_center.sql. */
package cn.mirevo.customer.center.service.impl;

import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.dto.resp.CustomerMobileNumResp;
import cn.mirevo.customer.center.enums.CustomerIdType;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 客户编号服务：手机号登记在 customer_mobile（一个手机号只属于一个客户），企微联系人、公众号、小程序等身份在
 * customer_identity，客户的两个手机号和 unionId 在 customer。
 */
@Service
public class CcCustomerNumServiceImpl implements CcCustomerNumService {

    private static final Logger log = LoggerFactory.getLogger(CcCustomerNumServiceImpl.class);

    private final NamedParameterJdbcTemplate jdbc;

    private final CcCustomerEventService ccCustomerEventService;

    public CcCustomerNumServiceImpl(JdbcTemplate jdbcTemplate, CcCustomerEventService ccCustomerEventService) {
        this.jdbc = new NamedParameterJdbcTemplate(jdbcTemplate);
        this.ccCustomerEventService = ccCustomerEventService;
    }

    @Override
    public String getCustomerNumByMobile(Long bizId, String mobile) {
        if (bizId == null || StringUtils.isBlank(mobile)) {
            return null;
        }
        String num = numOfMobile(bizId, mobile);
        if (num != null) {
            return num;
        }
        String newNum = "CC" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        MapSqlParameterSource params = new MapSqlParameterSource("bizId", bizId).addValue("mobile", mobile)
                .addValue("num", newNum);
        jdbc.update("INSERT IGNORE INTO customer_center.customer_mobile (biz_id, mobile, customer_num) "
                + "VALUES (:bizId, :mobile, :num)", params);
        num = numOfMobile(bizId, mobile);
        if (newNum.equals(num)) {
            jdbc.update("INSERT IGNORE INTO customer_center.customer (biz_id, customer_num, mobile1) "
                    + "VALUES (:bizId, :num, :mobile)", params);
            log.info("getCustomerNumByMobile: new customer {} for mobile {}, bizId={}", num, mobile, bizId);
        }
        return num;
    }

    @Override
    public String getCustomerNumByMobileAndUnionId(Long bizId, String mobile, String unionId) {
        String num = getCustomerNumByMobile(bizId, mobile);
        if (num != null && StringUtils.isNotBlank(unionId)) {
            jdbc.update("UPDATE customer_center.customer SET union_id = :unionId, update_time = NOW() "
                    + "WHERE biz_id = :bizId AND customer_num = :num",
                    new MapSqlParameterSource("bizId", bizId).addValue("num", num).addValue("unionId", unionId));
        }
        return num;
    }

    @Override
    public Map<String, String> batchGetCustomerNumByMobile(Long bizId, Collection<String> mobiles) {
        Map<String, String> result = Maps.newHashMap();
        List<String> list = notBlank(mobiles);
        if (bizId == null || list.isEmpty()) {
            return result;
        }
        jdbc.query("SELECT mobile, customer_num FROM customer_center.customer_mobile "
                        + "WHERE biz_id = :bizId AND mobile IN (:mobiles)",
                new MapSqlParameterSource("bizId", bizId).addValue("mobiles", list),
                rs -> {
                    result.put(rs.getString("mobile"), rs.getString("customer_num"));
                });
        return result;
    }

    @Override
    public boolean mobileIsExist(Long bizId, String mobile) {
        return bizId != null && StringUtils.isNotBlank(mobile) && numOfMobile(bizId, mobile) != null;
    }

    @Override
    public Map<String, String> getMobileByCustomerNums(Long bizId, Collection<String> customerNums) {
        Map<String, String> result = Maps.newHashMap();
        List<String> nums = notBlank(customerNums);
        if (bizId == null || nums.isEmpty()) {
            return result;
        }
        jdbc.query("SELECT customer_num, COALESCE(NULLIF(mobile1, ''), mobile2) AS mobile FROM customer_center.customer "
                        + "WHERE biz_id = :bizId AND customer_num IN (:nums)",
                new MapSqlParameterSource("bizId", bizId).addValue("nums", nums),
                rs -> {
                    String mobile = rs.getString("mobile");
                    if (StringUtils.isNotBlank(mobile)) {
                        result.put(rs.getString("customer_num"), mobile);
                    }
                });
        return result;
    }

    @Override
    public String getWeworkContactId(Long bizId, String customerNum) {
        if (StringUtils.isBlank(customerNum)) {
            return null;
        }
        return getWeworkContactId(bizId, Lists.newArrayList(customerNum)).get(customerNum);
    }

    @Override
    public Map<String, String> getWeworkContactId(Long bizId, Collection<String> customerNums) {
        return firstIdentity(bizId, customerNums, CustomerIdType.WEWORK_CONTACT_ID, "open_id");
    }

    @Override
    public List<String> getOfficialAppId(Long bizId, String customerNum) {
        return appIds(bizId, customerNum, CustomerIdType.OFFICIAL_ACCOUNT_OPENID);
    }

    @Override
    public Map<String, String> getOfficialAppId(Long bizId, Collection<String> customerNums) {
        return firstIdentity(bizId, customerNums, CustomerIdType.OFFICIAL_ACCOUNT_OPENID, "app_id");
    }

    @Override
    public List<String> getMiniAppId(Long bizId, String customerNum) {
        return appIds(bizId, customerNum, CustomerIdType.MINI_PROGRAM_OPENID);
    }

    @Override
    public Map<String, String> getMiniAppId(Long bizId, Collection<String> customerNums) {
        return firstIdentity(bizId, customerNums, CustomerIdType.MINI_PROGRAM_OPENID, "app_id");
    }

    @Override
    public Map<String, List<String>> getUnionIds(Long bizId, Collection<String> customerNums) {
        Map<String, List<String>> result = Maps.newHashMap();
        List<String> nums = notBlank(customerNums);
        if (bizId == null || nums.isEmpty()) {
            return result;
        }
        Map<String, Set<String>> unionIds = new LinkedHashMap<>();
        jdbc.query("SELECT customer_num, union_id FROM customer_center.customer "
                        + "WHERE biz_id = :bizId AND customer_num IN (:nums) AND union_id IS NOT NULL AND union_id <> '' "
                        + "UNION ALL "
                        + "SELECT customer_num, union_id FROM customer_center.customer_identity "
                        + "WHERE biz_id = :bizId AND customer_num IN (:nums) AND union_id IS NOT NULL AND union_id <> ''",
                new MapSqlParameterSource("bizId", bizId).addValue("nums", nums),
                rs -> {
                    unionIds.computeIfAbsent(rs.getString("customer_num"), k -> new LinkedHashSet<>())
                            .add(rs.getString("union_id"));
                });
        unionIds.forEach((num, ids) -> result.put(num, Lists.newArrayList(ids)));
        return result;
    }

    @Override
    public List<String> getMobileByUnionId(Long bizId, String unionId, Integer idType) {
        if (bizId == null || StringUtils.isBlank(unionId) || idType == null) {
            return Lists.newArrayList();
        }
        return jdbc.queryForList("SELECT DISTINCT m.mobile FROM customer_center.customer_identity i "
                        + "JOIN customer_center.customer_mobile m ON m.biz_id = i.biz_id AND m.customer_num = i.customer_num "
                        + "WHERE i.biz_id = :bizId AND i.union_id = :unionId AND i.id_type = :idType ORDER BY m.mobile",
                new MapSqlParameterSource("bizId", bizId).addValue("unionId", unionId).addValue("idType", idType),
                String.class);
    }

    @Override
    public List<CustomerMobileNumResp> getMobileNumByContactId(Long bizId, String contactId) {
        if (bizId == null || StringUtils.isBlank(contactId)) {
            return Lists.newArrayList();
        }
        return jdbc.query("SELECT m.customer_num, m.mobile FROM customer_center.customer_identity i "
                        + "JOIN customer_center.customer_mobile m ON m.biz_id = i.biz_id AND m.customer_num = i.customer_num "
                        + "WHERE i.biz_id = :bizId AND i.id_type = :idType AND i.open_id = :contactId "
                        + "ORDER BY m.customer_num, m.create_time, m.mobile",
                new MapSqlParameterSource("bizId", bizId).addValue("contactId", contactId)
                        .addValue("idType", CustomerIdType.WEWORK_CONTACT_ID.getValue()),
                (rs, i) -> {
                    CustomerMobileNumResp resp = new CustomerMobileNumResp();
                    resp.setNum(rs.getString("customer_num"));
                    resp.setMobile(rs.getString("mobile"));
                    return resp;
                });
    }

    @Override
    public List<String> getMobilesByContactId(Long bizId, String contactId) {
        return getMobileNumByContactId(bizId, contactId).stream().map(CustomerMobileNumResp::getMobile)
                .distinct().collect(Collectors.toList());
    }

    @Override
    public List<String> getLeadsCustomerNum(Long bizId, String customerNum) {
        if (bizId == null || StringUtils.isBlank(customerNum) || !customerExists(bizId, customerNum)) {
            return Lists.newArrayList();
        }
        String mainNum = StringUtils.defaultIfBlank(getMainNum(bizId, customerNum), customerNum);
        Set<String> nums = new LinkedHashSet<>();
        nums.add(customerNum);
        nums.addAll(jdbc.queryForList("SELECT customer_num FROM customer_center.customer "
                        + "WHERE biz_id = :bizId AND (customer_num = :mainNum OR main_num = :mainNum) ORDER BY id",
                new MapSqlParameterSource("bizId", bizId).addValue("mainNum", mainNum), String.class));
        return Lists.newArrayList(nums);
    }

    @Override
    public String getMainNum(Long bizId, String customerNum) {
        if (bizId == null || StringUtils.isBlank(customerNum)) {
            return null;
        }
        return jdbc.queryForList("SELECT main_num FROM customer_center.customer WHERE biz_id = :bizId AND customer_num = :num",
                        new MapSqlParameterSource("bizId", bizId).addValue("num", customerNum), String.class)
                .stream().filter(StringUtils::isNotBlank).findFirst().orElse(null);
    }

    @Override
    public void bindMobile1AndMobile2(Long bizId, String mobile, String mobile1, String moduleType) {
        String customerNum = getCustomerNumByMobile(bizId, mobile);
        if (customerNum == null || StringUtils.isBlank(mobile1) || mobile1.equals(mobile)) {
            return;
        }
        boolean newMobile = !mobileIsExist(bizId, mobile1);
        bindMobiles(bizId, customerNum, mobile, mobile1);
        log.info("bindMobile1AndMobile2: customer {} has mobiles {}, {}; bizId={}", customerNum, mobile, mobile1, bizId);
        if (newMobile) {
            EventModule module = new EventModule();
            module.setType(moduleType);
            EventData data = new EventData();
            data.setMobile(mobile1);
            data.setNewMobile(true);
            data.setModule(module);
            CustomerEventReq req = new CustomerEventReq();
            req.setBizId(bizId);
            req.setCustomerNum(customerNum);
            req.setSource("crm");
            req.setEventType(EventType.ADD_MOBILE.getCode());
            req.setEventData(data);
            req.setEventTime(new Date());
            ccCustomerEventService.add(req);
        }
    }

    @Override
    public void updateCustomerMobile(Long bizId, String customerNum, String mobile1, String mobile2) {
        if (bizId == null || StringUtils.isBlank(customerNum)) {
            return;
        }
        bindMobiles(bizId, customerNum, mobile1, mobile2);
    }

    /**
     * 把手机号（非空的前两个）设为客户的手机号1、2：从原来所属的客户上摘下，客户原有的其他手机号不再登记给它。
     * 两个都为空时不改。
     */
    public void bindMobiles(Long bizId, String customerNum, String mobile1, String mobile2) {
        List<String> mobiles = Stream.of(mobile1, mobile2).filter(StringUtils::isNotBlank).distinct()
                .collect(Collectors.toList());
        if (bizId == null || StringUtils.isBlank(customerNum) || mobiles.isEmpty()) {
            return;
        }
        MapSqlParameterSource params = new MapSqlParameterSource("bizId", bizId).addValue("num", customerNum)
                .addValue("mobiles", mobiles)
                .addValue("mobile1", mobiles.get(0))
                .addValue("mobile2", mobiles.size() > 1 ? mobiles.get(1) : null);
        jdbc.update("INSERT IGNORE INTO customer_center.customer (biz_id, customer_num) VALUES (:bizId, :num)", params);
        for (String mobile : mobiles) {
            String owner = numOfMobile(bizId, mobile);
            MapSqlParameterSource p = new MapSqlParameterSource("bizId", bizId).addValue("num", customerNum)
                    .addValue("mobile", mobile).addValue("owner", owner);
            if (owner != null && !owner.equals(customerNum)) {
                jdbc.update("UPDATE customer_center.customer SET mobile1 = IF(mobile1 = :mobile, NULL, mobile1), "
                        + "mobile2 = IF(mobile2 = :mobile, NULL, mobile2), update_time = NOW() "
                        + "WHERE biz_id = :bizId AND customer_num = :owner", p);
                log.info("bindMobiles: mobile {} moves from customer {} to {}, bizId={}", mobile, owner, customerNum, bizId);
            }
            jdbc.update("INSERT INTO customer_center.customer_mobile (biz_id, mobile, customer_num) "
                    + "VALUES (:bizId, :mobile, :num) ON DUPLICATE KEY UPDATE customer_num = VALUES(customer_num)", p);
        }
        jdbc.update("DELETE FROM customer_center.customer_mobile "
                + "WHERE biz_id = :bizId AND customer_num = :num AND mobile NOT IN (:mobiles)", params);
        jdbc.update("UPDATE customer_center.customer SET mobile1 = :mobile1, mobile2 = :mobile2, update_time = NOW() "
                + "WHERE biz_id = :bizId AND customer_num = :num", params);
    }

    private String numOfMobile(Long bizId, String mobile) {
        return jdbc.queryForList("SELECT customer_num FROM customer_center.customer_mobile "
                        + "WHERE biz_id = :bizId AND mobile = :mobile",
                new MapSqlParameterSource("bizId", bizId).addValue("mobile", mobile), String.class)
                .stream().findFirst().orElse(null);
    }

    private boolean customerExists(Long bizId, String customerNum) {
        Integer count = jdbc.queryForObject("SELECT COUNT(*) FROM customer_center.customer "
                        + "WHERE biz_id = :bizId AND customer_num = :num",
                new MapSqlParameterSource("bizId", bizId).addValue("num", customerNum), Integer.class);
        return count != null && count > 0;
    }

    /**
     * 各客户某类身份的第一个 open_id / app_id
     */
    private Map<String, String> firstIdentity(Long bizId, Collection<String> customerNums, CustomerIdType type,
                                              String column) {
        Map<String, String> result = Maps.newHashMap();
        List<String> nums = notBlank(customerNums);
        if (bizId == null || nums.isEmpty()) {
            return result;
        }
        jdbc.query("SELECT customer_num, " + column + " AS v FROM customer_center.customer_identity "
                        + "WHERE biz_id = :bizId AND id_type = :idType AND customer_num IN (:nums) "
                        + "AND " + column + " IS NOT NULL ORDER BY id",
                new MapSqlParameterSource("bizId", bizId).addValue("idType", type.getValue()).addValue("nums", nums),
                rs -> {
                    result.putIfAbsent(rs.getString("customer_num"), rs.getString("v"));
                });
        return result;
    }

    private List<String> appIds(Long bizId, String customerNum, CustomerIdType type) {
        if (bizId == null || StringUtils.isBlank(customerNum)) {
            return Lists.newArrayList();
        }
        return jdbc.queryForList("SELECT app_id FROM customer_center.customer_identity "
                        + "WHERE biz_id = :bizId AND id_type = :idType AND customer_num = :num AND app_id IS NOT NULL ORDER BY id",
                new MapSqlParameterSource("bizId", bizId).addValue("idType", type.getValue()).addValue("num", customerNum),
                String.class).stream().distinct().collect(Collectors.toList());
    }

    static List<String> notBlank(Collection<String> values) {
        if (values == null) {
            return Lists.newArrayList();
        }
        return values.stream().filter(Objects::nonNull).filter(StringUtils::isNotBlank).distinct()
                .collect(Collectors.toList());
    }
}
