/*
 * Serves lookup lists of id and name pairs for four constant types, loaded from three tables. A
 * two-level cache sits in front of the tables. Redis holds a random version flag per type with a
 * 1800-second expiry. Each JVM keeps the loaded map and the flag it was loaded under.
 * getConstantMap reloads from the database whenever the two flags differ. clearCache only writes a
 * new flag, so every instance reloads on its next read. handleChange turns row-change events into
 * clearCache calls, one per distinct type.
 */
package cn.mirevo.crm.common.service.impl;

import cn.mirevo.crm.common.dto.jyxb.AllConstantReq;
import cn.mirevo.crm.common.dto.jyxb.AllConstantResp;
import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;
import cn.mirevo.crm.common.enums.JYXBConstantType;
import cn.mirevo.crm.common.service.ConstantService;
import cn.mirevo.crm.dal.jyxb.entity.ContentItemList;
import cn.mirevo.crm.dal.jyxb.entity.TConstant;
import cn.mirevo.crm.dal.jyxb.entity.TSourceConstant;
import cn.mirevo.crm.dal.jyxb.mapper.ContentItemListMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TConstantMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TSourceConstantMapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.google.common.collect.Lists;
import com.kuaike.common.dto.resp.IdAndNameDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ConstantServiceImpl implements ConstantService {
    @Resource
    private ContentItemListMapper contentItemListMapper;
    @Resource
    private TSourceConstantMapper tSourceConstantMapper;
    @Resource
    private TConstantMapper tConstantMapper;

    /**
     * Content item type values used for the grade list.
     */
    private List<Integer> gradeTypes = Lists.newArrayList(3);
    /**
     * Content item type values merged into the subject list.
     */
    private List<Integer> subjectTypes = Lists.newArrayList(4,9);

    @Value("${spring.redis.key.prefix}")
    private String prefix;

    /**
     * Expiry of the Redis flag, in seconds (30 minutes). Once the flag expires, the next read
     * writes a fresh one and forces a reload.
     */
    private final static Long CONSTANT_CACHE_PERIOD = 1800L;
    private final static String CONSTANT_CACHE_KEY = "constantCacheKey";
    // key -> map
    private static Map<String, LinkedHashMap<Long, String>> constantCacheMap = new ConcurrentHashMap<>();
    /**
     * One lock guards all types, so a slow database load for one type blocks flag checks that
     * reach a locked block for every other type.
     */
    private static final Object CONSTANT_CACHE_LOCK = new Object();
    /**
     * Flag each cached map was loaded under, per key. It is compared with the Redis flag to decide
     * whether the map is stale.
     */
    private static ConcurrentHashMap<String, String> flagMap = new ConcurrentHashMap<>();

    @Resource
    private RedisTemplate<String, Object> redisTemplate;

    private Object getRedisValue(String key) {
        ValueOperations<String, Object> valueOps = redisTemplate.opsForValue();
        // Returns null when the key is absent or has expired, and getConstantMap relies on that
        // null.
        return valueOps.get(key);
    }

    public void setRedisValue(String key, Object value, long timeout) {
        // Blank keys are skipped without writing anything.
        if (StringUtils.isBlank(key)) {
            return;
        }
        ValueOperations<String, Object> valueOps = redisTemplate.opsForValue();
        // Timeout is taken in seconds.
        valueOps.set(key, value, timeout, TimeUnit.SECONDS);
    }

    @Override
    public AllConstantResp constant(AllConstantReq req) {
        log.info("req:{}",req);
        req.validate();
        AllConstantResp resp = new AllConstantResp();
        List<Integer> types = req.getTypes();

        // A null type list means every type. An empty list returns a response with nothing set.
        if (types == null) {
            types = new ArrayList<>(JYXBConstantType.getTypes());
        }

        // Types that match none of the four branches are skipped, leaving their response fields
        // unset.
        for (Integer type : types) {
            if (JYXBConstantType.GRADE.getType() == type) {
                Map<Long, String> constantMap = getConstantMap(JYXBConstantType.GRADE);
                resp.setGrade(mapToList(constantMap));
            } else if (JYXBConstantType.SUBJECT.getType() == type) {
                Map<Long, String> constantMap = getConstantMap(JYXBConstantType.SUBJECT);
                resp.setSubject(mapToList(constantMap));
            } else if (JYXBConstantType.STU_SOURCE.getType() == type) {
                Map<Long, String> constantMap = getConstantMap(JYXBConstantType.STU_SOURCE);
                resp.setStudentSource(mapToList(constantMap));
            } else if (JYXBConstantType.TEA_SOURCE.getType() == type) {
                Map<Long, String> constantMap = getConstantMap(JYXBConstantType.TEA_SOURCE);
                resp.setTeacherSource(mapToList(constantMap));
            }
        }
        return resp;
    }

    /**
     * Copies the entries in map order, so the display order matches the order of the rows loaded
     * from the database.
     */
    private List<IdAndNameDto> mapToList(Map<Long, String> constantMap) {
        List<IdAndNameDto> list = new ArrayList<>();
        for (Map.Entry<Long, String> entry : constantMap.entrySet()) {
            IdAndNameDto dto = new IdAndNameDto();
            dto.setId(entry.getKey());
            dto.setName(entry.getValue());
            list.add(dto);
        }
        return list;
    }

    @Override
    public Map<Long, String> getConstantMap(JYXBConstantType jyxbConstantType) {
        // With prefix p and type t the key is "pconstantCacheKey:t", used both in Redis and in the
        // local maps.
        String key = prefix + CONSTANT_CACHE_KEY + ":" + jyxbConstantType.getType();
        // An empty default makes the first call in a JVM always mismatch and load.
        String flag = MapUtils.getString(flagMap, key, "");
        Object cacheFlag = getRedisValue(key);
        if (cacheFlag == null) {
            synchronized (CONSTANT_CACHE_LOCK) {
                // Read again under the lock so that only one thread in this JVM creates the
                // missing flag.
                cacheFlag = getRedisValue(key);
                if (cacheFlag == null) {
                    log.info("初始化constant缓存标志");
                    String newFlag = UUID.randomUUID().toString();
                    setRedisValue(key, newFlag, CONSTANT_CACHE_PERIOD);
                    cacheFlag = newFlag;
                }
            }
        }
        // For example, Redis flag A with local flag "" loads the table and stores A. A later
        // clearCache writes B, so the next read mismatches and loads again.
        if (!flag.equals(cacheFlag)) {
            synchronized (CONSTANT_CACHE_LOCK) {
                flag = MapUtils.getString(flagMap, key, "");
                // Checked again after taking the lock so that threads waiting behind a reload
                // don't repeat it.
                if (!flag.equals(cacheFlag)) {
                    log.info("更新constant缓存");
                    // The map is put before the flag. A reader that sees the new flag therefore
                    // already finds the new map.
                    constantCacheMap.put(key, getConstantFromDb(jyxbConstantType));
                    flag = String.valueOf(cacheFlag);
                    flagMap.put(key, flag);
                }
            }
        }
        // Returns the cached map object itself, shared by all callers. An unloaded key yields a
        // new empty map.
        return constantCacheMap.getOrDefault(key, new LinkedHashMap<>());
    }

    /**
     * Grade and subject come from content items grouped by type and item index. The two source
     * types come from separate tables filtered by a fixed type string. Any other type gives an
     * empty map.
     */
    private LinkedHashMap<Long, String> getConstantFromDb(JYXBConstantType jyxbConstantType) {
        if (JYXBConstantType.GRADE.equals(jyxbConstantType)) {
            QueryWrapper<ContentItemList> itemListQueryWrapper = new QueryWrapper<>();
            itemListQueryWrapper.lambda().in(ContentItemList::getType, gradeTypes)
                    .groupBy(ContentItemList::getType, ContentItemList::getItemIndex);
            List<ContentItemList> contentItemLists = contentItemListMapper.selectList(itemListQueryWrapper);
            return buildLinkedHashMap(contentItemLists);
        }else if (JYXBConstantType.SUBJECT.equals(jyxbConstantType)) {
            QueryWrapper<ContentItemList> itemListQueryWrapper = new QueryWrapper<>();
            itemListQueryWrapper.lambda().in(ContentItemList::getType, subjectTypes)
                    .groupBy(ContentItemList::getType, ContentItemList::getItemIndex);
            List<ContentItemList> contentItemLists = contentItemListMapper.selectList(itemListQueryWrapper);
            return buildLinkedHashMap(contentItemLists);
        } else if (JYXBConstantType.STU_SOURCE.equals(jyxbConstantType)) {
            QueryWrapper<TSourceConstant> studentSourceWrapper = new QueryWrapper<>();
            studentSourceWrapper.lambda().eq(TSourceConstant::getType, "source");
            List<TSourceConstant> tSourceConstants = tSourceConstantMapper.selectList(studentSourceWrapper);
            LinkedHashMap<Long, String> map = new LinkedHashMap<>(tSourceConstants.size());
            for (TSourceConstant tSourceConstant : tSourceConstants) {
                // The cast widens the entity id to the map's Long key.
                map.put((long) tSourceConstant.getId(), tSourceConstant.getName());
            }
            return map;
        } else if (JYXBConstantType.TEA_SOURCE.equals(jyxbConstantType)){
            QueryWrapper<TConstant> teacherSourceWrapper = new QueryWrapper<>();
            teacherSourceWrapper.lambda().eq(TConstant::getType,"source2");
            List<TConstant> tConstants = tConstantMapper.selectList(teacherSourceWrapper);
            LinkedHashMap<Long, String> map = new LinkedHashMap<>(tConstants.size());
            for (TConstant tConstant : tConstants) {
                map.put((long) tConstant.getId(), tConstant.getName());
            }
            return map;
        }
        return new LinkedHashMap<>();
    }

    /**
     * If an id appears twice, the later content replaces the value, but the id keeps its first
     * position in the order.
     */
    private LinkedHashMap<Long,String> buildLinkedHashMap(List<ContentItemList> contentItemLists) {
        LinkedHashMap<Long, String>  map = new LinkedHashMap<>(contentItemLists.size());
        for (ContentItemList contentItemList : contentItemLists) {
            map.put(contentItemList.getId(), contentItemList.getContent());
        }
        return map;
    }

    @Override
    public void clearCache(JYXBConstantType jyxbConstantType) {
        // Leaves the local maps alone. Staleness is only signalled through the new Redis flag,
        // which each instance checks on its next read.
        log.info("清理常量缓存 JYXBConstantType:{}",jyxbConstantType.getType());
        String key = prefix + CONSTANT_CACHE_KEY + ":" + jyxbConstantType.getType();
        String newFlag = UUID.randomUUID().toString();
        setRedisValue(key, newFlag, CONSTANT_CACHE_PERIOD);
    }

    @Override
    public void handleChange(CanalKafkaData canalKafkaData) {
        log.info("handleChange canalKafkaData:{}", canalKafkaData);
        List<Map<String, String>> data = canalKafkaData.getData();
        Set<Integer> clearedCacheType = new HashSet<>();
        for (Map<String, String> map : data) {
            // A missing "type" column makes parseInt throw NumberFormatException, which is logged
            // before moving on to the next row.
            String typeString = map.get("type");
            try {
                int type = Integer.parseInt(typeString);
                // Each type is cleared at most once per event, however many changed rows share it.
                if (clearedCacheType.contains(type)) {
                    continue;
                } else {
                    // The type is recorded before it is looked up, so an unknown type is also
                    // skipped on later rows.
                    clearedCacheType.add(type);
                    JYXBConstantType jyxbConstantType = JYXBConstantType.getByType(type);
                    // getByType returns null for values that are not constant types, and those
                    // rows clear nothing.
                    if (jyxbConstantType != null) {
                        clearCache(jyxbConstantType);
                    }
                }
            }catch (NumberFormatException e) {
                log.error("handleConstantChange error", e);
            }
        }
    }
}
