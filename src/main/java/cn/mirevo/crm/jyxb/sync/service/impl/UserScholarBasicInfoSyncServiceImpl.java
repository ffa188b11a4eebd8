/*
 * Mirrors Canal binlog batches of scholar rows into the CRM teacher tables. Both insert and update
 * turn each row map into a UserScholarInfo and pass it to saveOrUpdateTeacher. That method looks
 * the teacher up by mobile within the bizId and either creates or modifies it. Each path first
 * pushes customer details to the customer-center service, then writes the Teacher row and then its
 * TeacherCourseStatistic companion row, so the statistic can use the teacher's id.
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
import cn.mirevo.crm.jyxb.sync.dto.UserScholarInfo;
import cn.mirevo.crm.jyxb.sync.service.UserScholarBasicInfoSyncService;
import cn.mirevo.crm.jyxb.sync.util.GmtTime;
import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.google.common.collect.Lists;
import com.kuaike.common.utils.JacksonUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserScholarBasicInfoSyncServiceImpl extends AbstractSyncBinlogService implements
    UserScholarBasicInfoSyncService {

  private static final Logger log = LoggerFactory.getLogger(UserScholarBasicInfoSyncServiceImpl.class);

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


  /**
   * Department that every newly created teacher is bound to; existing teachers keep their binding.
   */
  @Value(("${default.dept.id}"))
  private Long defaultDeptId;

  @Override
  public void insert(Long bizId, String corpId, CanalKafkaData canalKafkaData) {
    int size = canalKafkaData.getData().size();
    List<UserScholarInfo> list = Lists.newArrayListWithCapacity(size);
    // parse
    for (int i = 0; i < size; i++) {
      Map<String, String> data = canalKafkaData.getData().get(i);
      try {
        // Writing the string map to JSON and reading it back lets Jackson convert column strings
        // into typed fields. A row that fails conversion is logged and skipped, and the rest of
        // the batch is still parsed.
        UserScholarInfo info = JacksonUtil.str2Obj(JacksonUtil.obj2Str(data), UserScholarInfo.class);
        list.add(info);
      } catch (Exception ex) {
        ex.printStackTrace();
        log.error("Parse user_scholar_basic_info failed:{}", data, ex);
      }
    }

    // save to db
    if (CollectionUtils.isNotEmpty(list)) {
      for (UserScholarInfo info : list) {
        // Each row has its own catch, so one failed save is logged and the loop moves on to the
        // next row.
        try {
          saveOrUpdateTeacher(bizId, info);
        } catch (Exception ex) {
          log.error("增量保存老师信息失败:{}", info, ex);
        }
      }
    }
  }

  @Override
  public void update(Long bizId, String corpId, CanalKafkaData canalKafkaData) {
    int size = canalKafkaData.getData().size();
    List<UserScholarInfo> list = Lists.newArrayListWithCapacity(size);
    // parse
    for (int i = 0; i < size; i++) {
      Map<String, String> data = canalKafkaData.getData().get(i);
      try {
        UserScholarInfo info = JacksonUtil.str2Obj(JacksonUtil.obj2Str(data), UserScholarInfo.class);
        list.add(info);
      } catch (Exception ex) {
        ex.printStackTrace();
        log.error("Parse user_scholar_basic_info failed:{}", data, ex);
      }
    }

    // save to db
    if (CollectionUtils.isNotEmpty(list)) {
      for (UserScholarInfo info : list) {
        // Unlike insert, there is no per-row catch here, so an exception from one row leaves
        // update and the rows after it are not saved.
        saveOrUpdateTeacher(bizId, info);
      }
    }
  }

  @Transactional(rollbackFor = Exception.class)
  public void saveOrUpdateTeacher(Long bizId, UserScholarInfo info) {
    // Mobile is the match key, so an insert event for a mobile that already has a teacher modifies
    // that teacher instead of adding a second one.
    Long id = teacherMapper.selectIdByMobile(bizId, info.getMobile());
    if (id == null) {
      addTeacher(bizId, info);
    } else {
      modTeacher(bizId, id, info);
    }
  }

  private void addTeacher(Long bizId, UserScholarInfo info) {
    log.info("add teacher, info:{}", info);
    Date now = new Date();
    // The customer number is resolved from the mobile and shared by the customer-detail request
    // and the teacher row.
    String customerNum = ccCustomerNumService.getCustomerNumByMobile(
        bizId, info.getMobile());
    CustomerDetailReq detail = new CustomerDetailReq();
    detail.setBizId(bizId);
    detail.setSource("crm");
    detail.setCustomerNum(customerNum);
    detail.setName(info.getName());
    // Area is sent only for positive codes; a null, zero or negative code sends no area.
    if (Objects.nonNull(info.getAreaCode()) && info.getAreaCode() > 0) {
      detail.setArea(info.getAreaCode() + "");
    }
    if (Objects.nonNull(info.getGender())) {
      // Gender is shifted by one before sending, so a source 0 becomes 1 and a source 1 becomes 2.
      detail.setGender(info.getGender() + 1);
    }
    ccCustomerDetailService.add(detail);

    String preferSubjectIds = null;
    String preferGradeIds = null;
    Integer sourceId = null;
    String areaCode = null;
    Long gmtCreate = null;
    Long gmtModify = null;
    Long gmtRegister = null;
    // These zero defaults are overwritten below without a null check, so a status missing from the
    // row is stored as null, not 0.
    Integer verifyStatus = 0;
    Integer sysStatus = 0;
    Integer booleanFlag = 0;
    Integer innerTea = 0;
    String name = info.getName();
    String nickName = info.getNickName();
    preferGradeIds = info.getPreferGradeIds();
    preferSubjectIds = info.getPreferSubjectIds();
    // Nonpositive timestamps stay null, so GmtTime falls back to now.
    if (info.getGmtRegister() != null && info.getGmtRegister() > 0) {
      gmtRegister = info.getGmtRegister();
    }
    if (info.getGmtLastModify() != null && info.getGmtLastModify() > 0) {
      gmtModify = info.getGmtLastModify();
    }
    verifyStatus = info.getVerifyStatus();
    sysStatus = info.getSysStatus();
    booleanFlag = info.getBooleanFlag();
    innerTea = info.getInnerTea();
    // The user's own area code wins over the general one. For example, userAreaCode 0 with
    // areaCode 110 gives "110", and if both are absent the value stays null.
    if (info.getUserAreaCode() != null && info.getUserAreaCode() > 0) {
      areaCode = info.getUserAreaCode() + "";
    } else if (info.getAreaCode() != null && info.getAreaCode() > 0) {
      areaCode = info.getAreaCode() + "";
    }
    Teacher teacher = new Teacher();
    teacher.setBizId(bizId);
    teacher.setNum(idGen.getNum());
    teacher.setCustomerNum(customerNum);
    teacher.setName(name);
    teacher.setNickName(nickName);
    teacher.setMobile(info.getMobile());
    teacher.setPreferSubjectIds(preferSubjectIds);
    teacher.setPreferGradeIds(preferGradeIds);
    teacher.setGmtRegister(GmtTime.newDate(gmtRegister, now));
    teacher.setGmtLastModify(GmtTime.newDate(gmtModify, now));
    teacher.setVerifyStatus(verifyStatus);
    teacher.setSysStatus(sysStatus);
    teacher.setBooleanFlag(booleanFlag);
    teacher.setInnerTea(innerTea);
    teacher.setAreaCode(areaCode);
    teacher.setOriginId(sourceId);
    teacher.setScholarId(info.getId());
    // gmtCreate and sourceId are never assigned, so createTime is always now and originId is
    // always null.
    teacher.setCreateTime(GmtTime.newDate(gmtCreate, now));
    teacher.setDomainCode(info.getDomainCode());
    teacher.setBindingTime(now);
    // New teachers are placed in the department library, bound to the configured department as of
    // now.
    teacher.setCustomerType(LeadsType.DEPT_LIB.getValue());
    teacher.setBindingDeptId(defaultDeptId);
    teacherMapper.insert(teacher);

    TeacherCourseStatistic statistic = new TeacherCourseStatistic();
    statistic.setBizId(bizId);
    statistic.setNum(idGen.getNum());
    // The statistic links the teacher id read from the entity after insertion with the source
    // scholar id.
    statistic.setTeacherId(teacher.getId());
    statistic.setScholarId(info.getId());
    statistic.setCreateTime(now);
    statistic.setUpdateTime(now);
    teacherCourseStatisticMapper.insert(statistic);
  }

  /**
   * Sends the same customer-detail request as addTeacher, then overwrites only the profile and
   * status fields of the existing teacher. Num, customer number, binding, customer type and
   * createTime are left as stored.
   */
  private void modTeacher(Long bizId, Long id, UserScholarInfo info) {
    log.info("mod teacher, id:{}, info:{}", id, info);
    Date now = new Date();
    String customerNum = ccCustomerNumService.getCustomerNumByMobile(
        bizId, info.getMobile());
    CustomerDetailReq detail = new CustomerDetailReq();
    detail.setBizId(bizId);
    detail.setSource("crm");
    detail.setCustomerNum(customerNum);
    detail.setName(info.getName());
    if (Objects.nonNull(info.getAreaCode()) && info.getAreaCode() > 0) {
      detail.setArea(info.getAreaCode() + "");
    }
    if (Objects.nonNull(info.getGender())) {
      detail.setGender(info.getGender() + 1);
    }
    ccCustomerDetailService.add(detail);

    String preferSubjectIds = null;
    String preferGradeIds = null;
    String areaCode = null;
    Long gmtRegister = null;
    Integer verifyStatus = 0;
    Integer sysStatus = 0;
    Integer booleanFlag = 0;
    Integer innerTea = 0;
    String name = info.getName();
    String nickName = info.getNickName();
    preferGradeIds = info.getPreferGradeIds();
    preferSubjectIds = info.getPreferSubjectIds();
    if (info.getGmtRegister() != null && info.getGmtRegister() > 0) {
      gmtRegister = info.getGmtRegister();
    }
    verifyStatus = info.getVerifyStatus();
    sysStatus = info.getSysStatus();
    booleanFlag = info.getBooleanFlag();
    innerTea = info.getInnerTea();
    if (info.getUserAreaCode() != null && info.getUserAreaCode() > 0) {
      areaCode = info.getUserAreaCode() + "";
    } else if (info.getAreaCode() != null && info.getAreaCode() > 0) {
      areaCode = info.getAreaCode() + "";
    }
    Teacher teacher = teacherMapper.selectById(id);
    teacher.setName(name);
    teacher.setNickName(nickName);
    teacher.setMobile(info.getMobile());
    teacher.setPreferSubjectIds(preferSubjectIds);
    teacher.setPreferGradeIds(preferGradeIds);
    teacher.setGmtRegister(GmtTime.newDate(gmtRegister, now));
    // Last-modify is set to the sync time; the source's gmtLastModify is not used on this path.
    teacher.setGmtLastModify(now);
    teacher.setVerifyStatus(verifyStatus);
    teacher.setSysStatus(sysStatus);
    teacher.setBooleanFlag(booleanFlag);
    teacher.setInnerTea(innerTea);
    teacher.setAreaCode(areaCode);
    teacherMapper.updateById(teacher);

    // Upserts the statistic. If none exists it is created as in addTeacher; otherwise only the
    // scholar id and update time are refreshed.
    TeacherCourseStatistic statistic = teacherCourseStatisticMapper.getByTeacherId(bizId, id);
    if (statistic == null) {
      statistic = new TeacherCourseStatistic();
      statistic.setBizId(bizId);
      statistic.setNum(idGen.getNum());
      statistic.setTeacherId(teacher.getId());
      statistic.setScholarId(info.getId());
      statistic.setCreateTime(now);
      statistic.setUpdateTime(now);
      teacherCourseStatisticMapper.insert(statistic);
    } else {
      statistic.setScholarId(info.getId());
      statistic.setUpdateTime(now);
      teacherCourseStatisticMapper.updateById(statistic);
    }
  }
}
