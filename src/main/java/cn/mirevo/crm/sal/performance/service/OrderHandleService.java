/*
 * Declares the order-data handlers for six source record types; each type has a deal method taking
 * an id with a Canal change message, and a do...Biz method taking an id with a string-keyed row
 * map plus a flag saying whether the row came from Canal.
 */
package cn.mirevo.crm.sal.performance.service;

import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;

import java.util.Map;

/**
 * 订单数据处理
 */
public interface OrderHandleService {

    void dealV3ParentAccount(Long id, CanalKafkaData canalKafkaData);

    void dealV3OnlineCourse(Long id, CanalKafkaData canalKafkaData);

    void dealLessonListenRecord(Long id, CanalKafkaData canalKafkaData);

    void dealCourseListenCard(Long id, CanalKafkaData canalKafkaData);

    void dealTWithDrawRecord(Long id, CanalKafkaData canalKafkaData);

    void dealRefundOrder(Long id, CanalKafkaData canalKafkaData);

    void doV3parentAccountBiz(Long v3AccountId, Map<String, String> row, boolean isCanal);

    void doV3OnlineCourseBiz(Long id, Map<String, String> row, boolean isCanal);

    void doLessonListenRecordBiz(Long id, Map<String, String> row, boolean isCanal);

    void doCourseListenCardBiz(Long id, Map<String, String> row, boolean isCanal);

    void doTWithDrawRecordBiz(Long id, Map<String, String> row, boolean isCanal);

    void doRefundOrderBiz(Long id, Map<String, String> row, boolean isCanal);
}
