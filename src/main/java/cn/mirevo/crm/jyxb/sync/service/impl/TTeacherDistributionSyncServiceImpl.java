/*
 * Turns binlog rows of teacher distribution data into teacher records. insert and update both
 * convert each row map into a TeacherDistribute through a JSON round trip, then pass each parsed
 * row to saveOrUpdateTeacher. That method matches an existing teacher by business id and mobile.
 * With no match, addTeacher registers a customer detail and writes a teacher plus its
 * course-statistic row in a programmatic transaction; otherwise modTeacher may change the
 * teacher's origin id. A row that fails to parse or save is logged and skipped, and the rest of
 * the batch goes on.
 */
package cn.mirevo.crm.jyxb.sync.service.impl;

import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.jyxb.mapper.ContentItemListMapper;
import cn.mirevo.crm.dal.teacher.entity.Teacher;
import cn.mirevo.crm.dal.teacher.entity.TeacherCourseStatistic;
import cn.mirevo.crm.dal.teacher.mapper.TeacherCourseStatisticMapper;
import cn.mirevo.crm.dal.teacher.mapper.TeacherMapper;
import cn.mirevo.crm.jyxb.sync.dto.TeacherDistribute;
import cn.mirevo.crm.jyxb.sync.service.TTeacherDistributionSyncService;
import cn.mirevo.crm.jyxb.sync.util.GmtTime;
import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.google.common.collect.Lists;
import com.kuaike.common.utils.JacksonUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class TTeacherDistributionSyncServiceImpl extends AbstractSyncBinlogService implements TTeacherDistributionSyncService {
    private static final Logger log = LoggerFactory.getLogger(TTeacherDistributionSyncServiceImpl.class);

    @Autowired
    private IdGen idGen;
    @Autowired
    private TeacherMapper teacherMapper;
    @Autowired
    private TeacherCourseStatisticMapper teacherCourseStatisticMapper;
    @Autowired
    private ContentItemListMapper contentItemListMapper;
    @Autowired
    private CcCustomerNumService ccCustomerNumService;
    @Autowired
    private CcCustomerDetailService ccCustomerDetailService;
    @Autowired
    private PlatformTransactionManager transactionManager;
    /**
     * Department that every teacher created by addTeacher is bound to, read from the
     * default.dept.id property.
     */
    @Value("${default.dept.id}")
    private Long defaultDeptId;

    @Override
    public void insert(Long bizId, String corpId, CanalKafkaData canalKafkaData) {
        // Each column map is written to JSON and read back as TeacherDistribute, so the result
        // depends on how column names map onto its properties; a row that throws is logged and
        // left out of the list.
        final int size = canalKafkaData.getData().size();
        List<TeacherDistribute> list = Lists.newArrayListWithCapacity(size);
        for (int i = 0; i < size; i++) {
            Map<String, String> data = canalKafkaData.getData().get(i);
            try {
                TeacherDistribute dist = JacksonUtil.str2Obj(JacksonUtil.obj2Str(data), TeacherDistribute.class);
                list.add(dist);
            } catch (Exception e) {
                e.printStackTrace();
                log.error("Parse t_teacher_distribution failed:{}", data, e);
            }
        }
        if (CollectionUtils.isNotEmpty(list)) {
            for (TeacherDistribute dist : list) {
                // Rows are saved one at a time, so an exception for one row is logged and later
                // rows are still processed.
                try {
                    saveOrUpdateTeacher(bizId, dist);
                } catch (Exception e) {
                    log.error("增量保存老师信息失败:{}", dist, e);
                }
            }
        }
    }

    @Override
    public void update(Long bizId, String corpId, CanalKafkaData canalKafkaData) {
        // Same flow as insert: an update event also goes through saveOrUpdateTeacher, so a row
        // whose mobile has no teacher yet is inserted as a new one.
        final int size = canalKafkaData.getData().size();
        List<TeacherDistribute> list = Lists.newArrayListWithCapacity(size);
        for (int i = 0; i < size; i++) {
            Map<String, String> data = canalKafkaData.getData().get(i);
            try {
                TeacherDistribute dist = JacksonUtil.str2Obj(JacksonUtil.obj2Str(data), TeacherDistribute.class);
                list.add(dist);
            } catch (Exception e) {
                e.printStackTrace();
                log.error("Parse t_teacher_distribution failed:{}", data, e);
            }
        }
        if (CollectionUtils.isNotEmpty(list)) {
            for (TeacherDistribute dist : list) {
                try {
                    saveOrUpdateTeacher(bizId, dist);
                } catch (Exception e) {
                    log.error("增量保存老师信息失败:{}", dist, e);
                }
            }
        }
    }

    /**
     * The mobile within a business id is the match key. For example, two rows with the same mobile
     * in one batch run in sequence: the first inserts, and if that succeeded the second finds its
     * id and goes to modTeacher.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveOrUpdateTeacher(Long bizId, TeacherDistribute dist) {
        // 以手机号查找已有老师
        Long id = teacherMapper.selectIdByMobile(bizId, dist.getMobile());
        if (id == null) { // 老师不存在则插入
            addTeacher(bizId, dist);
        } else { // 否则，尝试更新老师渠道，更新时间
            modTeacher(bizId, id, dist);
        }

    }

    // 新增老师
    private void addTeacher(Long bizId, TeacherDistribute dist) {
        // One timestamp is shared by the time fallbacks, the binding time and the statistic row,
        // so they carry the same instant.
        Date now = new Date();
        // The customer number is looked up by mobile and a customer detail with source crm is
        // added before the teacher row is built; the same customer number is stored on the
        // teacher.
        String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, dist.getMobile());
        CustomerDetailReq detail = new CustomerDetailReq();
        detail.setBizId(bizId);
        detail.setSource("crm");
        detail.setCustomerNum(customerNum);
        detail.setName(dist.getName());
        ccCustomerDetailService.add(detail);

        String preferSubjectIds = null;
        String preferGradeIds = null;
        Integer sourceId = null;
        String areaCode = null;
        Long gmtCreate = null;
        Long gmtModify = null;
        // Status and flag columns start at 0 and domainCode at 1, while areaCode and the register
        // time stay null.
        Integer verifyStatus = 0;
        Integer sysStatus = 0;
        Integer booleanFlag = 0;
        Integer innerTea = 0;
        Integer domainCode = 1;
        String name = dist.getName();

        // Grade and subject names are resolved to ids and stored as a one-id string; for example,
        // a grade resolving to 5 gives preferGradeIds "5". A blank or unknown name leaves the
        // field null.
        if (StringUtils.isNotBlank(dist.getGrade())) {
            Integer gradeId = contentItemListMapper.getGradeIdByName(dist.getGrade());
            if (gradeId != null) {
                preferGradeIds = gradeId + "";
            }
        }
        if (StringUtils.isNotBlank(dist.getSubject())) {
            Integer subjectId = contentItemListMapper.getSubjectIdByName(dist.getSubject());
            if (subjectId != null) {
                preferSubjectIds = subjectId + "";
            }
        }
        // Source id and both timestamps are copied only when positive, so 0 or a negative value
        // counts as absent. A null timestamp is passed to GmtTime.newDate together with now.
        if (dist.getSourceId() != null && dist.getSourceId() > 0) {
            sourceId = dist.getSourceId();
        }
        if (dist.getGmtCreate() != null && dist.getGmtCreate() > 0) {
            gmtCreate = dist.getGmtCreate();
        }
        if (dist.getGmtModify() != null && dist.getGmtModify() > 0) {
            gmtModify = dist.getGmtModify();
        }

        Teacher teacher = new Teacher();
        teacher.setBizId(bizId);
        teacher.setNum(idGen.getNum());
        teacher.setCustomerNum(customerNum);

        teacher.setName(name);
        teacher.setMobile(dist.getMobile());
        teacher.setPreferSubjectIds(preferSubjectIds);
        teacher.setPreferGradeIds(preferGradeIds);
        teacher.setGmtRegister(null);
        teacher.setGmtLastModify(GmtTime.newDate(gmtModify, now));
        teacher.setVerifyStatus(verifyStatus);
        teacher.setSysStatus(sysStatus);
        teacher.setBooleanFlag(booleanFlag);
        teacher.setInnerTea(innerTea);
        teacher.setAreaCode(areaCode);
        teacher.setOriginId(sourceId);
        // Scholar id starts at 0 and is copied into the statistic row below.
        teacher.setScholarId(0L);
        teacher.setCreateTime(GmtTime.newDate(gmtCreate, now));
        teacher.setDomainCode(domainCode);
        // New teachers go into the department library type, bound to the configured default
        // department at the current time.
        teacher.setCustomerType(LeadsType.DEPT_LIB.getValue());
        teacher.setBindingTime(now);
        teacher.setBindingDeptId(defaultDeptId);
        // The teacher and its statistic row are written inside one TransactionTemplate. The
        // teacher insert must come first, because teacher.getId() is read after it and relies on
        // the mapper filling in the generated id.
        new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
            teacherMapper.insert(teacher);

            TeacherCourseStatistic statistic = new TeacherCourseStatistic();
            statistic.setBizId(bizId);
            // The statistic row draws its own num from idGen, separate from the teacher's num.
            statistic.setNum(idGen.getNum());
            statistic.setTeacherId(teacher.getId());
            statistic.setCreateTime(now);
            statistic.setUpdateTime(now);
            statistic.setIsDeleted(0);
            statistic.setScholarId(teacher.getScholarId());
            teacherCourseStatisticMapper.insert(statistic);
        });
    }

    /**
     * For an existing teacher only the origin id is synced; name, subject and grade from the row
     * are not applied. For example, stored 3 with incoming 7 writes 7 and stamps gmtLastModify,
     * while incoming 3, 0 or null writes nothing.
     */
    private void modTeacher(Long bizId, Long id, TeacherDistribute dist) {
        Date now = new Date();
        Teacher teacher = teacherMapper.selectById(id);
        if (dist.getSourceId() != null && dist.getSourceId() > 0
                && !dist.getSourceId().equals(teacher.getOriginId())) {
            log.info("更新老师渠道, mobile:{}, sourceId:{} -> {}", dist.getMobile(), dist.getSourceId(), teacher.getOriginId());
            teacher.setOriginId(dist.getSourceId());
            teacher.setGmtLastModify(now);
            teacherMapper.updateById(teacher);
        }

    }
}
