/*
 * Keeps a lead's multi-valued attributes as one row per value in the leads value table.
 * insertColumnValue adds rows straight from a comma-separated string without reading what is
 * stored. syncGradeSubject brings the p19 and p20 rows in line with the matching fields of a
 * LeadsLib: it loads the stored rows, calls calculate once per key to fill shared add and delete
 * lists, then inserts and deletes them in one transaction that rolls back on any exception.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.LeadsValue;
import cn.mirevo.crm.dal.leads.mapper.LeadsValueMapper;
import cn.mirevo.crm.sal.leads.service.LeadsValueService;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LeadsValueServiceImpl implements LeadsValueService {
    private static final Logger log = LoggerFactory.getLogger(LeadsValueServiceImpl.class);

    /**
     * Key column values for the two attributes that syncGradeSubject keeps in sync with the
     * LeadsLib fields of the same names.
     */
    private static final String P20 = "p20";
    private static final String P19 = "p19";

    @Autowired
    private LeadsValueMapper leadsValueMapper;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void insertColumnValue(Long bizId, Long leadsId, String key, String value) {
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId不能为空");
        Preconditions.checkArgument(Objects.nonNull(leadsId), "leadsId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key不能为空");
        // A blank value adds no rows, so it is not an error, unlike a blank key.
        if (StringUtils.isBlank(value)) {
            return;
        }
        log.info("insertColumnValue with leadsId={}, key={}, value={}", leadsId, key, value);

        // String.split keeps tokens untrimmed and keeps empty tokens between commas, but drops
        // trailing empties, so a value of only commas, such as ",", yields no items.
        String[] values = value.split(",");
        List<LeadsValue> list = Lists.newArrayList();
        for (String item : values) {
            LeadsValue leadsValue = new LeadsValue();
            leadsValue.setBizId(bizId);
            leadsValue.setLeadsId(leadsId);
            leadsValue.setKey(key);
            leadsValue.setValue(item);
            list.add(leadsValue);
        }
        // Reached when the value held only commas, as in the case above.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        leadsValueMapper.batchInsert(list);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void syncGradeSubject(LeadsLib leadsLib) {
        Long bizId = leadsLib.getBizId();
        Long leadsId = leadsLib.getId();
        List<LeadsValue> addList = Lists.newArrayList();
        List<LeadsValue> delList = Lists.newLinkedList();

        // The backticks quote the column name because key is a reserved word in MySQL.
        List<LeadsValue> exists = leadsValueMapper.selectList(
                Wrappers.<LeadsValue>query().eq("biz_id", bizId)
                        .eq("leads_id", leadsId)
                        .in("`key`", P19, P20)
        );
        Map<String, List<LeadsValue>> keyValueMap = exists.stream()
                .collect(Collectors.groupingBy(LeadsValue::getKey));

        calculate(bizId, leadsId, P19, leadsLib.getP19(), keyValueMap, addList, delList);

        calculate(bizId, leadsId, P20, leadsLib.getP20(), keyValueMap, addList, delList);

        // Inserts run before deletes; both lists may hold rows for either key.
        if (CollectionUtils.isNotEmpty(addList)) {
            log.info("batch add leadsValue, size={}", addList.size());
            leadsValueMapper.batchInsert(addList);
        }

        if (CollectionUtils.isNotEmpty(delList)) {
            log.info("batch delete leadsValue, size={}", delList.size());
            // Only rows loaded from the database reach delList, so each has an id.
            List<Long> ids = delList.stream().map(LeadsValue::getId).collect(Collectors.toList());
            leadsValueMapper.deleteBatchIds(ids);
        }

    }

    /**
     * Compares the comma-separated values with the stored ones for the key: new values go to addList,
     * stored values no longer present go to delList.
     */
    private void calculate(Long bizId, Long leadsId, String key, String leadsValues, Map<String, List<LeadsValue>> keyValueMap,
                           List<LeadsValue> addList, List<LeadsValue> delList) {
        List<LeadsValue> exist;
        if (keyValueMap == null) {
            exist = Collections.emptyList();
        } else {
            exist = keyValueMap.getOrDefault(key, Collections.emptyList());
        }

        Map<String, LeadsValue> valueMap;
        if (CollectionUtils.isEmpty(exist)) {
            valueMap = new HashMap<>();
        } else {
            // When two stored rows share a value, the first stays in the map and the later one is
            // queued for deletion.
            valueMap = exist.stream().collect(Collectors.toMap(LeadsValue::getValue, it -> it, (a, b) -> {
                delList.add(b);
                return a;
            }));
        }

        // A blank field clears every stored row for this key.
        if (StringUtils.isBlank(leadsValues)) {
            delList.addAll(valueMap.values());
            return;
        }

        // Unlike String.split, this skips empty tokens. Example: stored rows "1", "2", "2" and
        // input " 2,3,3" delete the second "2", keep "2", add "3" once and delete "1".
        String[] values = StringUtils.split(leadsValues, ",");
        Set<String> seen = new HashSet<>();
        for (String value : values) {
            String val = value.trim();
            // The seen set stops a value repeated in the input from being added twice.
            if (StringUtils.isBlank(val) || !seen.add(val)) {
                continue;
            }
            // Removing a matched value leaves only stored values missing from the input, which are
            // then deleted below.
            LeadsValue existValue = valueMap.remove(val);
            if (existValue == null) {
                LeadsValue leadsValue = new LeadsValue();
                leadsValue.setBizId(bizId);
                leadsValue.setLeadsId(leadsId);
                leadsValue.setKey(key);
                leadsValue.setValue(val);
                addList.add(leadsValue);
            }
        }

        if (!valueMap.isEmpty()) {
            delList.addAll(valueMap.values());
        }
    }
}
