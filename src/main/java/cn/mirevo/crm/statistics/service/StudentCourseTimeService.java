/*
 * Declares handling of one company's Canal change data for student course time.
 */
package cn.mirevo.crm.statistics.service;

import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;

public interface StudentCourseTimeService {

    void dealStudentCourseTime(Long companyId, CanalKafkaData canalKafkaData);
}
