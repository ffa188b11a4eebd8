/*
 * Keeps a rate table for each (buyType, changeType) pair in two Redis hashes. One maps
 * "buyType::changeType::index" to a rate; the other maps "buyType::changeType::dateList" to a JSON
 * array of split times. A pair with n split times has rates at indexes 1 to n+1: index 1 applies
 * before the first split, and index k+1 applies from the kth split onward. initDateRateSplit seeds
 * the split lists and then initCache seeds default rates, each writing only fields that are
 * absent; modDateRateSplit appends a later split with its rate, and getRateByTime maps a moment to
 * an index and reads that rate. Spring caches sit over both hashes, and every cached or evicting
 * call inside the class goes through the injected proxy so those annotations take effect.
 */
package cn.mirevo.crm.sal.performance.service.impl;

import cn.mirevo.crm.common.utils.DateUtil;
import cn.mirevo.crm.sal.performance.enums.BuyType;
import cn.mirevo.crm.sal.performance.enums.ChangeType;
import cn.mirevo.crm.sal.performance.service.JyxbPerformanceRateCacheService;

import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class JyxbPerformanceRateCacheServiceImpl implements JyxbPerformanceRateCacheService {
    private static final Logger log = LoggerFactory.getLogger(JyxbPerformanceRateCacheServiceImpl.class);

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Name of the Redis hash holding rates; each field is "buyType::changeType::index" and each
     * value is a rate.
     */
    @Value("${spring.redis.key.prefix}:jyxb-performance-rate")
    private String jyxbRateRedisKeySuffix;

    /**
     * Name of the Redis hash holding split lists; each field comes from getDateSplitKey and each
     * value is a JSON array of "yyyy-MM-dd HH:mm:ss" strings.
     */
    @Value("${spring.redis.key.prefix}:jyxb-performance-date-split")
    private String jyxbDateRateSplitKeySuffix;

    @Autowired
    private JyxbPerformanceRateCacheService instance;

    /**
     * Seeds the split list of each pair listed below, evicts every cached split list, then seeds
     * the rates. Fields already in Redis are left as they are, so rerunning this does not undo
     * splits added later by modDateRateSplit.
     */
    @Override
    @CacheEvict(value = "cache:jyxb-performance-rate-date-split", allEntries = true)
    public void initDateRateSplit() {
        log.info("initDateRateSplit");
        // 普通班付费、消课、退费，没有分割
        String commonChargeChargeDateSplitKey = getDateSplitKey(BuyType.COMMON_CHARGE.getType(),
                ChangeType.CHARGE.getType());
        initDateSplitInRedis(commonChargeChargeDateSplitKey);

        String commonChargeConsumeDateSplitKey = getDateSplitKey(BuyType.COMMON_CHARGE.getType(),
                ChangeType.CONSUME.getType());
        initDateSplitInRedis(commonChargeConsumeDateSplitKey);

        String commonChargeRefundDateSplitKey = getDateSplitKey(BuyType.COMMON_CHARGE.getType(),
                ChangeType.REFUND.getType());
        initDateSplitInRedis(commonChargeRefundDateSplitKey);

        // 优惠活动付费、退费在2022-07-01进行分割，消课没有分割
        String promotionChargeDateSplitKey = getDateSplitKey(BuyType.PROMOTION.getType(), ChangeType.CHARGE.getType());
        // One split time, so this pair expects rates at indexes 1 and 2, which initCache seeds as
        // 0.2 and 0.5.
        initDateSplitInRedis(promotionChargeDateSplitKey, Lists.newArrayList("2022-07-01 00:00:00"));

        String promotionChargeConsumeDateSplitKey = getDateSplitKey(BuyType.PROMOTION.getType(),
                ChangeType.CONSUME.getType());
        initDateSplitInRedis(promotionChargeConsumeDateSplitKey);

        String promotionRefundDateSplitKey = getDateSplitKey(BuyType.PROMOTION.getType(), ChangeType.REFUND.getType());
        initDateSplitInRedis(promotionRefundDateSplitKey, Lists.newArrayList("2022-07-01 00:00:00"));

        // 无分割
        String changeLessonBuyChargeDateSplitKey = getDateSplitKey(BuyType.CHANGE_LESSON_BUY.getType(),
                ChangeType.CHARGE.getType());
        initDateSplitInRedis(changeLessonBuyChargeDateSplitKey);

        // 直播录播付费 同普通班字段相同，没有分割
        String liveLessonBuyChargeDateSplitKey = getDateSplitKey(BuyType.LIVE_LESSON_BUY.getType(),
                ChangeType.CHARGE.getType());
        initDateSplitInRedis(liveLessonBuyChargeDateSplitKey);

        String liveLessonBuyConsumeDateSplitKey = getDateSplitKey(BuyType.LIVE_LESSON_BUY.getType(),
                ChangeType.CONSUME.getType());
        initDateSplitInRedis(liveLessonBuyConsumeDateSplitKey);

        String liveLessonBuyRefundDateSplitKey = getDateSplitKey(BuyType.LIVE_LESSON_BUY.getType(),
                ChangeType.REFUND.getType());
        initDateSplitInRedis(liveLessonBuyRefundDateSplitKey);

        //老师推课-付费，暂无分割时间
        String teacherPromotionChargeDateSplitKey = getDateSplitKey(BuyType.TEACHER_PROMOTION.getType(), ChangeType.CHARGE.getType());
        initDateSplitInRedis(teacherPromotionChargeDateSplitKey);

        //老师推课-消课，暂无分割时间
        String teacherPromotionConsumeDateSplitKey = getDateSplitKey(BuyType.TEACHER_PROMOTION.getType(), ChangeType.CONSUME.getType());
        initDateSplitInRedis(teacherPromotionConsumeDateSplitKey);

        //老师推课-退费，暂无分割时间
        String teacherPromotionRefundDateSplitKey = getDateSplitKey(BuyType.TEACHER_PROMOTION.getType(), ChangeType.REFUND.getType());
        initDateSplitInRedis(teacherPromotionRefundDateSplitKey);

        // Called through the proxy so the rate cache is cleared along with the split cache.
        instance.initCache();
    }

    private void initDateSplitInRedis(String key) {
        initDateSplitInRedis(key, null);
    }

    /**
     * Writes the list only when the field is absent. A null or empty list stores "[]", meaning no
     * split and a single rate at index 1. Dates are sorted as strings, which for the fixed-width
     * "yyyy-MM-dd HH:mm:ss" form gives chronological order.
     */
    private void initDateSplitInRedis(String key, List<String> dateList) {
        String valueStr = "[]";
        if (CollectionUtils.isNotEmpty(dateList)) {
            dateList = dateList.stream().sorted().collect(Collectors.toList());
            valueStr = JSONArray.toJSONString(dateList);
        }
        Object value = redisTemplate.opsForHash().get(jyxbDateRateSplitKeySuffix, key);
        if (Objects.isNull(value)) {
            redisTemplate.opsForHash().put(jyxbDateRateSplitKeySuffix, key, valueStr);
        }
    }

    /**
     * For example, buyType 2 and changeType 1 give the field "2::1::dateList".
     */
    private String getDateSplitKey(Integer buyType, Integer changeType) {
        return buyType + "::" + changeType + "::dateList";
    }

    private List<String> deSerializeSplitValue(String value) {
        return JSONArray.parseArray(value, String.class);
    }

    /**
     * Parses each string with the same pattern serializeDateList writes and returns the dates in
     * ascending order; "[]" yields an empty list.
     */
    private List<Date> deSerializeDateList(String value) {
        List<String> dateStrList = deSerializeSplitValue(value);
        return dateStrList.stream().map(dateStr -> DateUtil.getDate(dateStr, "yyyy-MM-dd HH:mm:ss"))
                .sorted().collect(Collectors.toList());
    }

    /**
     * Null or empty input is stored as "[]" rather than being left out.
     */
    private String serializeSplitValue(List<String> list) {
        if (CollectionUtils.isEmpty(list)) {
            list = Lists.newArrayList();
        }
        return JSONArray.toJSONString(list);
    }

    /**
     * Formats each date back to "yyyy-MM-dd HH:mm:ss", the form deSerializeDateList parses, so a
     * stored list round-trips.
     */
    private String serializeDateList(List<Date> list) {
        List<String> strList = list.stream().map(date -> DateUtil.getDateString(date, "yyyy-MM-dd HH:mm:ss"))
                .collect(Collectors.toList());
        return serializeSplitValue(strList);
    }

    /**
     * Adds a split time after which afterSplitRate applies, and evicts only this pair's cached
     * split list, whose key matches getDateRateSplit. All four arguments are required and both
     * types must resolve in their enums, or Preconditions throws IllegalArgumentException.
     */
    @Override
    @CacheEvict(value = "cache:jyxb-performance-rate-date-split", key = "#p0+'::'+#p1")
    public void modDateRateSplit(Integer buyType, Integer changeType, Date splitTime, Double afterSplitRate) {
        log.info("modDateRateSplit with buyType={}, changeType={}, splitTime={}, afterSplitRate={}", buyType,
                changeType, splitTime, afterSplitRate);
        // 检查
        Preconditions.checkArgument(BuyType.getByType(buyType) != null, "buyType不能为空，或取值有误");
        Preconditions.checkArgument(ChangeType.getByType(changeType) != null, "changeType不能为空，或取值有误");
        Preconditions.checkArgument(Objects.nonNull(splitTime), "splitTime不能为空");
        Preconditions.checkArgument(Objects.nonNull(afterSplitRate), "rate不能为空");

        // 获取当前分割
        String splitKey = getDateSplitKey(buyType, changeType);
        // A missing field is treated as a list with no splits.
        Object splitValue = redisTemplate.opsForHash().get(jyxbDateRateSplitKeySuffix, splitKey);
        String splitStrValue = "[]";
        if (Objects.nonNull(splitValue)) {
            splitStrValue = (String)splitValue;
        }
        List<Date> dateList = deSerializeDateList(splitStrValue);

        // 检查分割时间必须晚于最新分割时间，不允许修改历史
        Integer index = null;
        // The new split must be strictly later than the last one, and an equal time is rejected,
        // so earlier splits and their rates can't be rewritten through this method.
        if (CollectionUtils.isNotEmpty(dateList)) {
            Date latestDate = dateList.stream().sorted().collect(Collectors.toList()).get(dateList.size() - 1);
            Preconditions.checkArgument(latestDate.getTime() < splitTime.getTime(), "splitTime不能早于上一次时间分隔");
        }
        // 当前最新比例的index
        index = dateList.size() + 1;
        // With n existing splits, the rate now in force sits at index n+1; if it already equals
        // the new rate, no split is added because it would change nothing. Example: with one split
        // and 0.5 stored at index 2, an afterSplitRate of 0.5 returns early, while 0.6 stores 0.6
        // at index 3 and saves two split times.
        Double latestRate = instance.getRateByIndex(buyType, changeType, index);
        if (Objects.equals(latestRate, afterSplitRate)) {
            log.info("latestRate={},newRate={},相等，不用新增", latestRate, afterSplitRate);
            return;
        }
        // The list now holds n+1 dates, so the new rate goes to index n+2.
        dateList.add(splitTime);

        // 新分割之后的index
        index = dateList.size() + 1;
        // 存比例
        instance.modRate(buyType, changeType, index, afterSplitRate);

        // 存分隔
        String dateListJson = serializeDateList(dateList);
        // The rate was already stored through the proxy, which also evicts its cache entry, so
        // once this list is saved its newest index already has a rate.
        redisTemplate.opsForHash().put(jyxbDateRateSplitKeySuffix, splitKey, dateListJson);
    }

    /**
     * Returns the pair's split times in ascending order, cached under "buyType::changeType"; the
     * cached list changes only after the evictions in modDateRateSplit or initDateRateSplit.
     */
    @Override
    @Cacheable(value = "cache:jyxb-performance-rate-date-split", key = "#p0+'::'+#p1")
    public List<Date> getDateRateSplit(Integer buyType, Integer changeType) {
        log.info("getDateRateSplit with buyType={}, changeType={}", buyType, changeType);
        Preconditions.checkArgument(BuyType.getByType(buyType) != null, "buyType不能为空，或取值有误");
        Preconditions.checkArgument(ChangeType.getByType(changeType) != null, "changeType不能为空，或取值有误");

        // 获取当前分割
        String splitKey = getDateSplitKey(buyType, changeType);
        Object splitValue = redisTemplate.opsForHash().get(jyxbDateRateSplitKeySuffix, splitKey);
        String splitStrValue = "[]";
        if (Objects.nonNull(splitValue)) {
            splitStrValue = (String)splitValue;
        }

        return deSerializeDateList(splitStrValue);
    }

    /**
     * Seeds default rates for each pair: index 1 for every pair, plus index 2 for the two pairs
     * that get a split in initDateRateSplit. It then clears the whole rate cache. Fields already
     * in Redis are kept, so rates changed by modRate survive a rerun.
     */
    @Override
    @CacheEvict(value = "cache:jyxb-performance-rate", allEntries = true)
    public void initCache() {
        log.info("load jyxb rate Cache");
        //加载普通班购买、消课、退费比例
        String commonChargeChargeRateKey1 = new StringBuilder().append(BuyType.COMMON_CHARGE.getType()).append("::")
                .append(ChangeType.CHARGE.getType()).append("::").append(1).toString();
        // Keys are built in the same "buyType::changeType::index" form that modRate and
        // getRateByIndexCache use.
        initRateInRedis(commonChargeChargeRateKey1, 0.75);

        String commonChargeConsumeRateKey1 = new StringBuilder().append(BuyType.COMMON_CHARGE.getType()).append("::")
                .append(ChangeType.CONSUME.getType()).append("::").append(1).toString();
        initRateInRedis(commonChargeConsumeRateKey1, 0.25);

        String commonChargeRefundRateKey1 = new StringBuilder().append(BuyType.COMMON_CHARGE.getType()).append("::")
                .append(ChangeType.REFUND.getType()).append("::").append(1).toString();
        initRateInRedis(commonChargeRefundRateKey1, 0.75);

        //加载优惠活动购买、消课、退费比例
        //2022-07-01 00:00:00 优惠活动购买比例发生变化
        String promotionChargeRateKey1 = new StringBuilder().append(BuyType.PROMOTION.getType()).append("::")
                .append(ChangeType.CHARGE.getType()).append("::").append(1).toString();
        initRateInRedis(promotionChargeRateKey1, 0.2);

        String promotionChargeRateKey2 = new StringBuilder().append(BuyType.PROMOTION.getType()).append("::")
                .append(ChangeType.CHARGE.getType()).append("::").append(2).toString();
        initRateInRedis(promotionChargeRateKey2, 0.5);

        String promotionChargeConsumeRateKey1 = new StringBuilder().append(BuyType.PROMOTION.getType()).append("::")
                .append(ChangeType.CONSUME.getType()).append("::").append(1).toString();
        initRateInRedis(promotionChargeConsumeRateKey1, 0.25);

        String promotionRefundRateKey1 = new StringBuilder().append(BuyType.PROMOTION.getType()).append("::")
                .append(ChangeType.REFUND.getType()).append("::").append(1).toString();
        initRateInRedis(promotionRefundRateKey1, 0.2);

        String promotionRefundRateKey2 = new StringBuilder().append(BuyType.PROMOTION.getType()).append("::")
                .append(ChangeType.REFUND.getType()).append("::").append(2).toString();
        initRateInRedis(promotionRefundRateKey2, 0.5);

        String changeLessonBuyChargeRateKey1 = new StringBuilder().append(BuyType.CHANGE_LESSON_BUY.getType())
                .append("::").append(ChangeType.CHARGE.getType()).append("::").append(1).toString();
        initRateInRedis(changeLessonBuyChargeRateKey1, 3.0);

        //加载直播录播购买、消课、退费比例
        String liveLessonBuyChargeRateKey1 = new StringBuilder().append(BuyType.LIVE_LESSON_BUY.getType()).append("::")
                .append(ChangeType.CHARGE.getType()).append("::").append(1).toString();
        initRateInRedis(liveLessonBuyChargeRateKey1, 0.75);

        String liveLessonBuyConsumeRateKey1 = new StringBuilder().append(BuyType.LIVE_LESSON_BUY.getType()).append("::")
                .append(ChangeType.CONSUME.getType()).append("::").append(1).toString();
        initRateInRedis(liveLessonBuyConsumeRateKey1, 0.25);

        String liveLessonBuyRefundRateKey1 = new StringBuilder().append(BuyType.LIVE_LESSON_BUY.getType()).append("::")
                .append(ChangeType.REFUND.getType()).append("::").append(1).toString();
        initRateInRedis(liveLessonBuyRefundRateKey1, 0.75);

        //加载老师推课购买、消课、退费比例
        String teacherPromotionChargeRateKey1 = new StringBuilder().append(BuyType.TEACHER_PROMOTION.getType()).append("::")
                .append(ChangeType.CHARGE.getType()).append("::").append(1).toString();
        initRateInRedis(teacherPromotionChargeRateKey1, 0.2);

        String teacherPromotionConsumeRateKey1 = new StringBuilder().append(BuyType.TEACHER_PROMOTION.getType()).append("::")
                .append(ChangeType.CONSUME.getType()).append("::").append(1).toString();
        initRateInRedis(teacherPromotionConsumeRateKey1, 0.25);

        String teacherPromotionRefundRateKey1 = new StringBuilder().append(BuyType.TEACHER_PROMOTION.getType()).append("::")
                .append(ChangeType.REFUND.getType()).append("::").append(1).toString();
        initRateInRedis(teacherPromotionRefundRateKey1, 0.2);
    }

    /**
     * Puts the value only when the hash field is missing; the double is stored boxed.
     */
    private void initRateInRedis(String key, double value) {
        Object rateStr = redisTemplate.opsForHash().get(jyxbRateRedisKeySuffix, key);
        if (Objects.isNull(rateStr)) {
            redisTemplate.opsForHash().put(jyxbRateRedisKeySuffix, key, value);
        }
    }

    /**
     * Overwrites one rate without any check on the existing value, and evicts only that index's
     * cached value, using the same key form as getRateByIndexCache.
     */
    @Override
    @CacheEvict(value = "cache:jyxb-performance-rate", key = "#p0+'::'+#p1+'::'+#p2")
    public void modRate(Integer buyType, Integer changeType, Integer index, Double rate) {
        log.info("modRate with buyType={},changeType={},index={},rate={}", buyType, changeType, index, rate);
        // 检查
        Preconditions.checkArgument(BuyType.getByType(buyType) != null, "buyType不能为空，或取值有误");
        Preconditions.checkArgument(ChangeType.getByType(changeType) != null, "changeType不能为空，或取值有误");
        Preconditions.checkArgument(Objects.nonNull(rate), "rate不能为空");

        String key = buyType + "::" + changeType + "::" + index;
        redisTemplate.opsForHash().put(jyxbRateRedisKeySuffix, key, rate);
    }

    /**
     * Validates the arguments on every call, then reads through the proxy so that the Redis lookup
     * itself is served from the cache.
     */
    @Override
    public Double getRateByIndex(Integer buyType, Integer changeType, Integer index) {
        Preconditions.checkArgument(BuyType.getByType(buyType) != null, "buyType不能为空，或取值有误");
        Preconditions.checkArgument(ChangeType.getByType(changeType) != null, "changeType不能为空，或取值有误");
        Preconditions.checkArgument(Objects.nonNull(index), "index 不能为空");
        Double rate = instance.getRateByIndexCache(buyType, changeType, index);
        log.info("getRateByIndex buyType={}, changeType={}, index={}, rate={}", buyType, changeType, index, rate);
        return rate;
    }

    /**
     * Reads the rate field from Redis; a missing field gives 0.0, and that 0.0 is cached like any
     * other result until modRate or initCache evicts it.
     */
    @Override
    @Cacheable(value = "cache:jyxb-performance-rate", key = "#p0+'::'+#p1+'::'+#p2")
    public Double getRateByIndexCache(Integer buyType, Integer changeType, Integer index) {
        String key = buyType + "::" + changeType + "::" + index;
        Object rate = redisTemplate.opsForHash().get(jyxbRateRedisKeySuffix, key);
        if (Objects.nonNull(rate)) {
            return (Double) rate;
        }
        return 0.0;
    }

    private static final Set<Integer> promotionChargeRefundType = Sets.newHashSet(ChangeType.CHARGE.getType(),
            ChangeType.REFUND.getType());

    /**
     * Finds which interval of the pair's split list contains time and returns that interval's
     * rate.
     */
    @Override
    public Double getRateByTime(Integer buyType, Integer changeType, Date time) {
        Preconditions.checkArgument(BuyType.getByType(buyType) != null, "buyType不能为空，或取值有误");
        Preconditions.checkArgument(ChangeType.getByType(changeType) != null, "changeType不能为空，或取值有误");

        // 比例的index，从1开始，每越过一个分割时间加1
        Integer index = 1;
        // 获取分割时间
        List<Date> splitDate = instance.getDateRateSplit(buyType, changeType);
        // The index starts at 1 and grows by one for each split not after time, stopping at the
        // first later split, which the ascending order allows. Example with one split at
        // 2022-07-01 00:00:00: a time on 2022-06-30 gives index 1, and that exact split time gives
        // index 2, since equality does not break the loop.
        for (int i = 0; i < splitDate.size(); i++) {
            Date date = splitDate.get(i);
            if (time.getTime() < date.getTime()) {
                break;
            }
            index++;
        }
        // With the default promotion charge rates still in place, the two example times above
        // return 0.2 and 0.5.
        Double rate = instance.getRateByIndex(buyType, changeType, index);
        log.info("getRateByTime buyType={},changeType={},time={},rate={}", buyType, changeType, time, rate);
        return rate;
    }
}
