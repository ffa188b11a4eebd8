/*
 * Thin write layer over OrderPerformanceDetailMapper that offers a plain batch insert and a batch
 * insert-or-update. Both methods drop null elements first, and they skip the mapper entirely when
 * nothing is left.
 */
package cn.mirevo.crm.sal.performance.service.impl;

import cn.mirevo.crm.dal.performance.entity.OrderPerformanceDetail;
import cn.mirevo.crm.dal.performance.mapper.OrderPerformanceDetailMapper;
import cn.mirevo.crm.sal.performance.service.OrderPerformanceDetailService;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderPerformanceDetailServiceImpl implements OrderPerformanceDetailService {
    private static final Logger log = LoggerFactory.getLogger(OrderPerformanceDetailServiceImpl.class);

    @Autowired
    private OrderPerformanceDetailMapper orderPerformanceDetailMapper;

    @Override
    public void batchInsert(Collection<OrderPerformanceDetail> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // Null elements are removed into a new list, so the caller's collection is not changed. If
        // every element was null, the second check returns without calling the mapper, so it never
        // gets an empty batch.
        list = list.stream().filter(a -> Objects.nonNull(a)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        orderPerformanceDetailMapper.batchInsert(list);
    }

    @Override
    public void insertOrUpdate(Collection<OrderPerformanceDetail> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // Same null filtering and empty check as batchInsert, before the insert-or-update
        // statement runs.
        list = list.stream().filter(a -> Objects.nonNull(a)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        orderPerformanceDetailMapper.insertOrUpdate(list);
    }
}
