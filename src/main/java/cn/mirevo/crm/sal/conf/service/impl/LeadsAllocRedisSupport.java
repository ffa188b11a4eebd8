/*
 * Keeps round-robin lead allocation state in Redis for each merchant and rule: a list of target
 * ids and a counter. setRedisAllocKey builds the list (each id once in average mode, repeated by
 * weight otherwise), shuffles it, replaces the stored list and resets the counter to -1. Callers
 * then use size, nextIndex and index to pick the entry at the counter modulo the list size. Keys
 * are the configured prefix, a fixed prefix, bizId, an underscore and ruleId.
 */
package cn.mirevo.crm.sal.conf.service.impl;

import cn.mirevo.crm.common.enums.AllocMode;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class LeadsAllocRedisSupport {

    private static final Logger log = LoggerFactory.getLogger(LeadsAllocRedisSupport.class);

    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    // leads指定商户规则均匀分配缓存 key
    private static String SYSTEM_ALLOC_PREFIX = "system_alloc_";

    // 记录对应 key 的 list 指针缓存 key
    private static String SYSTEM_ALLOC_INDEX_PREFIX = "system_alloc_index_";


    /**
     * Runs once the bean is built and prepends spring.redis.key.prefix to the static key prefixes,
     * which every key below is built from.
     */
    @PostConstruct
    public void init() {
        SYSTEM_ALLOC_PREFIX = redisKeyPrefix + SYSTEM_ALLOC_PREFIX;
        SYSTEM_ALLOC_INDEX_PREFIX = redisKeyPrefix + SYSTEM_ALLOC_INDEX_PREFIX;
    }

    public boolean exist(Long bizId, Long ruleId) {
        // Presence is judged by the index key, which setRedisAllocKey writes only when the list it
        // stores is non-empty.
        String indexKey = SYSTEM_ALLOC_INDEX_PREFIX + bizId + "_" + ruleId;
        log.info("exist indexKey:{}", indexKey);
        Object obj = redisTemplate.opsForValue().get(indexKey);
        log.info("exist obj:{}", obj);
        return obj != null;
    }

    public List<Long> getAllocTargetIds(Long bizId, Long ruleId) {
        String ruleKey = SYSTEM_ALLOC_PREFIX + bizId + "_" + ruleId;
        log.info("getAllocTargetIds ruleKey:{}", ruleKey);
        // range 0..-1 reads the whole list; each element goes through String.valueOf, so stored
        // Integer or Long values both parse to Long.
        List<Object> obj = redisTemplate.opsForList().range(ruleKey, 0, -1);
        log.info("getAllocTargetIds obj:{}", obj);
        List<Long> allocTargetIds = Lists.newArrayList();
        for (Object o : obj) {
            allocTargetIds.add(Long.valueOf(String.valueOf(o)));
        }
        return allocTargetIds;
    }

    public Long nextIndex(Long bizId, Long ruleId, Long size) {
        String indexKey = SYSTEM_ALLOC_INDEX_PREFIX + bizId + "_" + ruleId;
        log.info("nextIndex indexKey:{}", indexKey);
        // INCR is atomic, so concurrent callers get distinct counter values; after the reset to -1
        // the first call yields 0. With size 3, counters 0,1,2,3 give positions 0,1,2,0.
        return redisTemplate.opsForValue().increment(indexKey) % size;
    }

    public Long size(Long bizId, Long ruleId) {
        String ruleKey = SYSTEM_ALLOC_PREFIX + bizId + "_" + ruleId;
        log.info("size ruleKey:{}", ruleKey);
        return redisTemplate.opsForList().size(ruleKey);
    }

    public Long index(Long bizId, Long ruleId, Long nextIndex) {
        String ruleKey = SYSTEM_ALLOC_PREFIX + bizId + "_" + ruleId;
        log.info("index ruleKey:{}", ruleKey);
        // Reads the element at the position from nextIndex and converts it to Long the same way as
        // getAllocTargetIds.
        return Long.valueOf(String.valueOf(redisTemplate.opsForList().index(ruleKey, nextIndex)));
    }

    public void setRedisAllocKey(Long bizId, Long ruleId, List<Long> targetIds, int allocMode, List<Integer> ratio) {
        String ruleKey = SYSTEM_ALLOC_PREFIX + bizId + "_" + ruleId;
        String indexKey = SYSTEM_ALLOC_INDEX_PREFIX + bizId + "_" + ruleId;
        log.info("setRedisAllocKey ruleKey:{}", ruleKey);
        log.info("setRedisAllocKey indexKey:{}", indexKey);

        List<Object> redisAllocTargetIds = generateRedisAllocTargetIds(allocMode, targetIds, ratio, true);
        log.info("setRedisAllocKey redisAllocTargetIds:{}", redisAllocTargetIds);

        // 删除
        redisTemplate.delete(ruleKey);

        if (CollectionUtils.isNotEmpty(redisAllocTargetIds)) {
            redisTemplate.opsForList().rightPushAll(ruleKey, redisAllocTargetIds);
            // Restarting at -1 makes the next nextIndex call land on position 0 of the fresh list.
            redisTemplate.opsForValue().set(indexKey, -1);
        }
    }

    public List<Object> generateRedisAllocTargetIds(int mode, List<Long> ids, List<Integer> ratio, Boolean randomSort) {
        List<Object> redisAllocTargetIds = Lists.newArrayList();
        if (mode == AllocMode.AVERAGE.getValue()) {
            for (Long id : ids) {
                redisAllocTargetIds.add(id);
            }
        } else {
            // Missing weights are padded with zeros in the caller's own list, so ids past the end
            // of ratio get no slots; extra weights are ignored.
            if (ratio.size() < ids.size()) {

                int diffLength = ids.size() - ratio.size();
                for (int i = 0; i < diffLength; i++) {
                    ratio.add(0);
                }

            }
            // The id at position i appears ratio[i] times, e.g. ids [7,8] with ratio [2,1] give
            // [7,7,8].
            for (int i = 0; i < ids.size(); i++) {
                for (int j = 0; j < ratio.get(i); j++) {
                    redisAllocTargetIds.add(ids.get(i));
                }
            }
        }
        // Shuffling mixes the repeated ids so consecutive picks do not follow the input order.
        if (randomSort) { //打乱分配员工排序
            Collections.shuffle(redisAllocTargetIds);
        }
        return redisAllocTargetIds;
    }
}
