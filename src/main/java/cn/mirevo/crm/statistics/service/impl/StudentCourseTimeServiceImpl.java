/*
 * Turns canal change messages into course-time records for one tenant (bizId). It handles only
 * UPDATE events on the v3_online_course table. Each changed row must pass a chain of filters, and
 * the rows that pass are inserted together in one batch. The scholar's mobile links the row to a
 * teacher, the parent's mobile links it to a personal-type leads record, and an existing-record
 * check keeps already synced rows out. The row is then mapped to a StudentCourseTime by
 * buildStudentCourseTime.
 */
package cn.mirevo.crm.statistics.service.impl;

import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.dal.jyxb.entity.UserParentBasicInfo;
import cn.mirevo.crm.dal.jyxb.entity.UserScholarBasicInfo;
import cn.mirevo.crm.dal.jyxb.mapper.UserParentBasicInfoMapper;
import cn.mirevo.crm.dal.jyxb.mapper.UserScholarBasicInfoMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.statistics.entity.StudentCourseTime;
import cn.mirevo.crm.dal.statistics.mapper.StudentCourseTimeMapper;
import cn.mirevo.crm.dal.teacher.mapper.TeacherMapper;
import cn.mirevo.crm.statistics.service.StudentCourseTimeService;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class StudentCourseTimeServiceImpl implements StudentCourseTimeService {
    private static final Logger log = LoggerFactory.getLogger(StudentCourseTimeServiceImpl.class);
    @Resource
    private UserScholarBasicInfoMapper userScholarBasicInfoMapper;
    @Resource
    private UserParentBasicInfoMapper userParentBasicInfoMapper;
    @Resource
    private TeacherMapper teacherMapper;
    @Resource
    private LeadsLibMapper leadsLibMapper;
    @Resource
    private StudentCourseTimeMapper studentCourseTimeMapper;

    /**
     * 解析item 数据到上课表
     *
     * @param bizId           Long
     * @param canalKafkaData 解析kafka消息
     */
    @Override
    public void dealStudentCourseTime(Long bizId, CanalKafkaData canalKafkaData) {
        // Logging happens before the type filter, so skipped messages are logged too.
        log.info("dealStudentCourseTime,bizId:{},tableName:{}, msgId:{}", bizId, canalKafkaData.getTable(),
                canalKafkaData.getId());
        // Both conditions must hold. A message of any other type or table returns at once, and
        // nothing is queried or written.
        if (!"UPDATE".equals(canalKafkaData.getType())
                || !"v3_online_course".equals(canalKafkaData.getTable())) {
            return;
        }
        // Every record built here gets this course type, and the same value is used for the
        // duplicate lookup, so the two must stay in step.
        int courseType = 1;
        // Rows that pass the filters are collected here so they can be written in one batchInsert
        // after the loop.
        List<StudentCourseTime> studentCourseTimes = Lists.newArrayList();
        UserScholarBasicInfo userScholarBasicInfo;
        UserParentBasicInfo userParentBasicInfo;
        for (Map<String, String> fieldValuePair : canalKafkaData.getData()) {
            // The parsed fields come from the message as strings. If a field is missing or not
            // numeric, parsing throws, the loop ends and nothing from the message is inserted.
            // Only status 4 goes on.
            int status = Integer.parseInt(fieldValuePair.get("status"));
            if (status != 4) {
                continue;
            }
            Long extDataId = Long.parseLong(fieldValuePair.get("id"));
            Double price = Double.parseDouble(fieldValuePair.get("price"));
            // Only rows with a price of zero or less are kept, as the warning text states.
            if (price > 0) {
                log.warn("extDataId:{},price:{},不为一对一试听课", extDataId, price);
                continue;
            }
            Long scholarId = Long.parseLong(fieldValuePair.get("scholar_id"));
            Long parentId = Long.parseLong(fieldValuePair.get("parent_id"));
            Long gmtBegin = Long.parseLong(fieldValuePair.get("gmt_begin"));
            Long gmtEnd = Long.parseLong(fieldValuePair.get("gmt_end"));
            Long gmtCreate = Long.parseLong(fieldValuePair.get("gmt_create"));
            // A begin or end of zero or less skips the row. The two values are not compared with
            // each other.
            if (gmtBegin <= 0 || gmtEnd <= 0) {
                log.warn("extDataId:{},gmtBegin:{},gmtEnd:{}", extDataId, gmtBegin, gmtEnd);
                continue;
            }
            userScholarBasicInfo = userScholarBasicInfoMapper.selectById(scholarId);
            if (userScholarBasicInfo == null) {
                log.info("根据scholarId:{}未查询到UserScholarBasicInfo", scholarId);
                continue;
            }
            if (StringUtils.isBlank(userScholarBasicInfo.getMobile())) {
                log.info("根据scholarId:{}对应的手机号为空", scholarId);
                continue;
            }
            // The teacher is found by the scholar's mobile within bizId. A row with no match is
            // skipped.
            Long teacherId = teacherMapper.selectIdByMobile(bizId, userScholarBasicInfo.getMobile());
            if (teacherId == null) {
                log.info("根据手机号:{}未查询到老师", userScholarBasicInfo.getMobile());
                continue;
            }
            userParentBasicInfo = userParentBasicInfoMapper.selectById(parentId);
            if (userParentBasicInfo == null) {
                log.info("根据parentId:{}未查询到UserParentBasicInfo", parentId);
                continue;
            }
            if (StringUtils.isBlank(userParentBasicInfo.getMobile())) {
                log.info("根据parentId:{}对应的手机号为空", parentId);
                continue;
            }
            // The leads record is looked up by the parent's mobile within bizId, with an empty
            // string as the third argument.
            LeadsLib leadsLib = leadsLibMapper.getByMobile(bizId, userParentBasicInfo.getMobile(), StringUtils.EMPTY);
            if (leadsLib == null) {
                log.info("根据手机号:{}未查询到leads信息", userParentBasicInfo.getMobile());
                continue;
            }
            // Only leads whose customer type is in LeadsType.personalLeadsTypes() are kept.
            if (!LeadsType.personalLeadsTypes().contains(leadsLib.getCustomerType())) {
                log.info("parentId:{},mobile:{}对应的库类型为:{},不为个人库", parentId, userParentBasicInfo.getMobile(),
                        leadsLib.getCustomerType());
                continue;
            }
            // The check looks only at records already stored. Rows collected earlier in this loop
            // are not written until the batch insert after it.
            Boolean isExist = studentCourseTimeMapper.checkExtDataIsExit(courseType, extDataId);
            if (isExist) {
                log.warn("extDataId:{}上课记录已经同步过", extDataId);
                continue;
            }
            StudentCourseTime studentCourseTime = buildStudentCourseTime(bizId, leadsLib, teacherId, gmtBegin, gmtEnd,
                    courseType, extDataId, gmtCreate);
            studentCourseTimes.add(studentCourseTime);
        }
        // When no row passes, no insert call is made.
        if (CollectionUtils.isNotEmpty(studentCourseTimes)) {
            studentCourseTimeMapper.batchInsert(studentCourseTimes);
        }
    }

    /**
     * Copies the leads id and its binding user from leadsLib, then derives the duration and the
     * creation time from the raw values of the message.
     */
    private StudentCourseTime buildStudentCourseTime(Long bizId, LeadsLib leadsLib, Long teacherId, Long gmtBegin,
                                                     Long gmtEnd, int courseType, Long extDataId, Long gmtCreate) {
        StudentCourseTime studentCourseTime = new StudentCourseTime();
        studentCourseTime.setBizId(bizId);
        studentCourseTime.setLeadsId(leadsLib.getId());
        studentCourseTime.setBindingUserId(leadsLib.getBindingUserId());
        studentCourseTime.setTeacherId(teacherId);
        // The duration is end minus begin, in the unit of the message fields, narrowed to int. For
        // example, begin 1000 and end 4600 give 3600.
        studentCourseTime.setDuration((int) (gmtEnd - gmtBegin));
        studentCourseTime.setCourseType(courseType);
        studentCourseTime.setExtDataId(extDataId);
        // A missing or non-positive gmt_create falls back to the current time. Otherwise 1700
        // becomes new Date(1700000), counted in milliseconds since the epoch.
        if (gmtCreate <= 0) {
            studentCourseTime.setCreateTime(new Date());
        } else {
            // gmt_create is in seconds
            studentCourseTime.setCreateTime(new Date(gmtCreate * 1000));
        }
        return studentCourseTime;
    }
}
