/*
 * Writes performance detail rows in bulk, either as plain inserts or as inserts that update rows
 * already present.
 */
package cn.mirevo.crm.sal.performance.service;

import cn.mirevo.crm.dal.performance.entity.OrderPerformanceDetail;

import java.util.Collection;

public interface OrderPerformanceDetailService {

  /**
   * 批量插入业绩数据
   */
  void batchInsert(Collection<OrderPerformanceDetail> orderPerformanceDetails);

  /**
   * 业绩数据重复则更新
   */
  void insertOrUpdate(Collection<OrderPerformanceDetail> orderPerformanceDetails);
}
