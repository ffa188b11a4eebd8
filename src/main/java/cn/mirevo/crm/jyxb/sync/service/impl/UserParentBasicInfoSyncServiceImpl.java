/*
 * Turns change rows for parent accounts, each a map of column name to text, into CRM customer and
 * lead records. insert and update both parse every row into UserParentInfo, drop rows that fail to
 * parse, and pass the rest to saveOrUpdate. saveOrUpdate loads the business's default product
 * line, first stage and the "register" channel, then handles each row in its own new transaction.
 * It looks up a lead by mobile and product line: add creates customer, lead and lead-extension
 * rows when none exists, and update refreshes the existing customer and lead otherwise. Both paths
 * recompute grade and subject values and send name, area and gender to the customer-detail
 * service.
 */
package cn.mirevo.crm.jyxb.sync.service.impl;

import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;
import cn.mirevo.crm.common.enums.LeadsStatus;
import cn.mirevo.crm.common.enums.ResourceType;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.config.entity.ProductLine;
import cn.mirevo.crm.dal.config.mapper.ProductLineMapper;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsExtInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsExtInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsValueMapper;
import cn.mirevo.crm.jyxb.sync.dto.UserParentInfo;
import cn.mirevo.crm.jyxb.sync.service.UserParentBasicInfoSyncService;
import cn.mirevo.crm.jyxb.sync.util.GmtTime;
import cn.mirevo.crm.sal.leads.service.JyxbLeadsAutoOperateService;
import cn.mirevo.crm.sal.leads.service.LeadsValueService;
import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.google.common.collect.Lists;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;
import com.kuaike.scrm.common.service.dto.resp.StageDto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class UserParentBasicInfoSyncServiceImpl extends AbstractSyncBinlogService implements
    UserParentBasicInfoSyncService {

    private static final Logger log = LoggerFactory.getLogger(UserParentBasicInfoSyncServiceImpl.class);

    /**
     * 外部类型：家长id
     */
    private static final String EXT_TYPE = "JYXB_USER_PARENT_ID";
    /**
     * 家有学霸渠道source_key
     */
    private static final String JYXB_REGISTER = "register";

    /**
     * Formats the registration time written to p17 of a lead, as text in year-month-day
     * hours:minutes:seconds form.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);

    @Autowired
    private IdGen idGen;
    @Autowired
    private CustomerLibMapper customerLibMapper;
    @Autowired
    private LeadsLibMapper leadsLibMapper;
    @Autowired
    private LeadsExtInfoMapper leadsExtInfoMapper;
    @Autowired
    private LeadsValueMapper leadsValueMapper;
    @Autowired
    private ProductLineMapper productLineMapper;
    @Autowired
    private JyxbLeadsAutoOperateService jyxbLeadsAutoOperateService;
    @Autowired
    private CcCustomerNumService ccCustomerNumService;
    @Autowired
    private CcCustomerDetailService ccCustomerDetailService;
    @Autowired
    private ScrmChannelService scrmChannelService;
    @Autowired
    private ScrmStageService scrmStageService;
    @Autowired
    private LeadsValueService leadsValueService;
    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Each row map is turned into a string and read back as UserParentInfo, so columns reach the
     * DTO by name. A row that fails is logged and skipped while the others go on, and when no row
     * parses saveOrUpdate is not called at all.
     */
    @Override
    public void insert(Long bizId, String corpId, CanalKafkaData canalKafkaData) {
        log.info("增量同步学生信息:{}", canalKafkaData.getData());
        int size = canalKafkaData.getData().size();
        List<UserParentInfo> list = Lists.newArrayListWithCapacity(size);
        Map<String, String> data;
        for (int i = 0; i < size; i++) {
            data = canalKafkaData.getData().get(i);
            try {
                UserParentInfo userParentInfo = JacksonUtil.str2Obj(JacksonUtil.obj2Str(data), UserParentInfo.class);
                list.add(userParentInfo);
            } catch (Exception e) {
                e.printStackTrace();
                log.error("Parse user_parent_basic_info failed:{}", data, e);
            }
        }
        // 保存增量数据
        if (CollectionUtils.isNotEmpty(list)) {
            log.info("增量同步学生信息:{}", list.size());
            this.saveOrUpdate(bizId, corpId, list);
        }
    }

    /**
     * Same parsing as insert. Whether a row creates or updates a lead is decided later in
     * saveOrUpdate by looking up the lead, not by the event type.
     */
    @Override
    public void update(Long bizId, String corpId, CanalKafkaData canalKafkaData) {
        log.info("增量同步学生信息:{}", canalKafkaData.getData());
        int size = canalKafkaData.getData().size();
        List<UserParentInfo> list = Lists.newArrayListWithCapacity(size);
        Map<String, String> data;
        for (int i = 0; i < size; i++) {
            data = canalKafkaData.getData().get(i);
            try {
                UserParentInfo userParentInfo = JacksonUtil.str2Obj(JacksonUtil.obj2Str(data), UserParentInfo.class);
                list.add(userParentInfo);
            } catch (Exception e) {
                e.printStackTrace();
                log.error("Parse user_parent_basic_info failed:{}", data, e);
            }
        }
        // 保存增量数据
        if (CollectionUtils.isNotEmpty(list)) {
            log.info("增量同步学生信息:{}", list.size());
            this.saveOrUpdate(bizId, corpId, list);
        }
    }

    /**
     * A missing default product line or first stage stops the whole batch with only a warning, so
     * nothing in it is written. A missing channel only warns: add then stores -1 as the channel id
     * and sends no channel to the detail service.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveOrUpdate(Long bizId, String corpId, List<UserParentInfo> list) {
        ProductLine productLine = productLineMapper.getDefaultByBizId(bizId);
        if (productLine == null) {
            log.warn("尚未初始化销售线，暂时无法同步家有学霸数据。bizId:{}", bizId);
            return;
        }
        StageDto stage = scrmStageService.getFirstStage(bizId);
        if (stage == null) {
            log.warn("尚未初始化客户阶段，暂时无法同步家有学霸数据。bizId:{}", bizId);
            return;
        }
        ChannelDto channelDto = scrmChannelService.getBySourceKey(bizId, JYXB_REGISTER);
        if (channelDto == null) {
            log.warn("尚未初始化家有学霸渠道，暂时无法同步家有学霸数据。bizId:{}", bizId);
        }
        Long productLineId = productLine.getId();
        // Each row runs in a REQUIRES_NEW transaction. A failure in one row rolls back only that
        // row's writes, the catch below logs it, and the loop continues with rows that commit on
        // their own.
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        for (UserParentInfo userParentInfo : list) {
            try {
                transactionTemplate.execute(status -> {
                    // The lead is keyed by mobile plus product line. If two rows in one batch
                    // share a mobile, the first creates the lead and commits, so the second finds
                    // it and takes the update path.
                    LeadsLib leadsLib = leadsLibMapper.getByMobileAndProductLine(bizId, userParentInfo.getMobile(),
                        productLineId);
                    if (leadsLib == null) {
                        this.add(bizId, corpId, productLine, channelDto, stage, userParentInfo);
                    } else {
                        this.update(bizId, leadsLib, userParentInfo);
                    }
                    return null;
                });
            } catch (Exception e) {
                log.error("增量同步学生信息失败:{}", userParentInfo, e);
            }
        }
    }

    /**
     * The steps must stay in this order. newLeadsLib reads customerLib.getId() after the customer
     * insert, and newLeadsExtInfo reads leadsLib.getId() after the lead insert.
     */
    private void add(Long bizId, String corpId, ProductLine productLine, ChannelDto channel, StageDto stage,
        UserParentInfo userParentInfo) {
        log.info("增量保存学生信息");
        String mobile = userParentInfo.getMobile();
        Date now = new Date();
        Long productLineId = productLine.getId();
        Long stageId = stage.getId();
        // -1 stands for no channel when the "register" channel was not found.
        Long channelId = (channel == null ? -1L : channel.getId());
        // The customer number comes from the customer-center service by mobile. The same value
        // goes into customer_lib and into the detail request below, which ties the two records
        // together.
        String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, mobile);
        // 1. add customer_lib
        CustomerLib customerLib = newCustomerLib(bizId, corpId, userParentInfo, customerNum, now);
        customerLibMapper.insert(customerLib);
        // 2. add leads_lib
        LeadsLib leadsLib = newLeadsLib(productLineId, channelId, stageId, userParentInfo, customerLib, now);
        leadsLibMapper.insert(leadsLib);
        // Runs on the stored lead, so the grade in p20 and the default subjects "0" in p19 are
        // what it sees.
        leadsValueService.syncGradeSubject(leadsLib);
        // 3. add leads_ext_info
        LeadsExtInfo leadsExtInfo = newLeadsExtInfo(leadsLib);
        leadsExtInfoMapper.insert(leadsExtInfo);
        // 4. update ccCustomerDetailService
        CustomerDetailReq customerDetailReq = new CustomerDetailReq();
        customerDetailReq.setBizId(bizId);
        customerDetailReq.setCustomerNum(customerNum);
        customerDetailReq.setSource("crm");
        customerDetailReq.setName(customerLib.getName());
        customerDetailReq.setArea(customerLib.getAreaId());
        customerDetailReq.setGender(customerLib.getGender());
        customerDetailReq.setCreateTime(customerLib.getCreateTime());
        // The detail service receives the channel's num, not its id.
        if (channel != null) {
            customerDetailReq.setChannelId(channel.getNum());
        }
        ccCustomerDetailService.add(customerDetailReq);
    }

    /**
     * Name is always overwritten. Area changes only when a positive area code is present, so an
     * existing area is otherwise kept, and gender changes only when the source has one. The
     * customer row is fetched through the lead's customerId.
     */
    private void update(Long bizId, LeadsLib leadsLib, UserParentInfo userParentInfo) {
        Date now = new Date();
        String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, userParentInfo.getMobile());
        // 1. update customer_lib
        CustomerLib customerLib = customerLibMapper.selectById(leadsLib.getCustomerId());
        customerLib.setName(userParentInfo.getName());
        // The user area code wins over the plain area code. For example, userAreaCode 310100 with
        // areaCode 0 gives "310100", and both absent or not positive leave the area as it was.
        if (userParentInfo.getUserAreaCode() != null && userParentInfo.getUserAreaCode() > 0) {
            customerLib.setAreaId(userParentInfo.getUserAreaCode() + "");
        } else if (userParentInfo.getAreaCode() != null && userParentInfo.getAreaCode() > 0) {
            customerLib.setAreaId(userParentInfo.getAreaCode() + "");
        }
        if (userParentInfo.getGender() != null) {
            // Same shift as newCustomerLib: source 0 becomes 1 and source 1 becomes 2.
            customerLib.setGender(userParentInfo.getGender() + 1);
        }
        customerLib.setUpdateBy(-1L);
        customerLib.setUpdateTime(now);
        customerLibMapper.updateById(customerLib);
        // 2. update leads_lib
        leadsLib.setName(customerLib.getName());
        leadsLib.setAreaId(customerLib.getAreaId());
        leadsLib.setGender(customerLib.getGender());
        leadsLib.setExtType(EXT_TYPE);
        // ext_value is overwritten on every update, so a lead found by mobile carries the id of
        // the latest parent row with that mobile.
        leadsLib.setExtValue(userParentInfo.getId() + "");
        if (userParentInfo.getGradeId() != null && userParentInfo.getGradeId() > 0) {
            // 年级
            leadsLib.setP20(userParentInfo.getGradeId() + "");
        } else {
            // A missing or non-positive grade is stored as "0", the same default add uses.
            leadsLib.setP20("0");
        }
        // When GmtTime yields null, p17 keeps its previous value.
        Date register = GmtTime.newDate(userParentInfo.getGmtRegister(), now);
        if (register != null) {
            leadsLib.setP17(simpleDateFormat.format(register));
        }
        leadsLib.setUpdateBy(-1L);
        leadsLib.setUpdateTime(now);
        leadsLibMapper.updateById(leadsLib);
        leadsValueService.syncGradeSubject(leadsLib);
        // 3. update ccCustomerDetailService
        CustomerDetailReq customerDetailReq = new CustomerDetailReq();
        customerDetailReq.setBizId(bizId);
        customerDetailReq.setCustomerNum(customerNum);
        customerDetailReq.setSource("crm");
        customerDetailReq.setName(customerLib.getName());
        customerDetailReq.setArea(customerLib.getAreaId());
        customerDetailReq.setGender(customerLib.getGender());
        ccCustomerDetailService.add(customerDetailReq);
    }

    /**
     * Builds an unsaved customer. num comes from idGen and customerNum from the customer-center
     * lookup. -1 fills createBy and updateBy, the same value used for every create and update
     * marker in this class.
     */
    private CustomerLib newCustomerLib(Long bizId, String corpId, UserParentInfo userParentInfo, String customerNum,
        Date now) {
        CustomerLib customerLib = new CustomerLib();
        customerLib.setBizId(bizId);
        customerLib.setCorpId(corpId);
        customerLib.setNum(idGen.getNum());
        customerLib.setCustomerNum(customerNum);
        customerLib.setMobile(userParentInfo.getMobile());
        customerLib.setName(userParentInfo.getName());
        if (userParentInfo.getUserAreaCode() != null && userParentInfo.getUserAreaCode() > 0) {
            customerLib.setAreaId(userParentInfo.getUserAreaCode() + "");
        } else if (userParentInfo.getAreaCode() != null && userParentInfo.getAreaCode() > 0) {
            customerLib.setAreaId(userParentInfo.getAreaCode() + "");
        } else {
            // With no positive area code the area is an empty string, not null. update, by
            // contrast, leaves the area unchanged in this case.
            customerLib.setAreaId("");
        }
        if (userParentInfo.getGender() != null) { // 1：女 0：男 leads_lib的gender是1:男 2:女 0:未知
            customerLib.setGender(userParentInfo.getGender() + 1);
        }
        customerLib.setCreateBy(-1L);
        customerLib.setUpdateBy(-1L);
        // The create time is the parent's registration time as resolved by GmtTime, with the
        // current time passed in. It can differ from updateTime.
        customerLib.setCreateTime(GmtTime.newDate(userParentInfo.getGmtRegister(), now));
        customerLib.setUpdateTime(now);
        return customerLib;
    }

    /**
     * Starts a lead with fixed defaults: subjects "0", an empty p18 and p16, resource type A,
     * bound to no department or user (-1), source JYXB and status NOT_PROCESS. Name, mobile, area
     * and gender are copied from the customer so the two rows agree. customerLib must already hold
     * its id.
     */
    private LeadsLib newLeadsLib(Long productLineId, Long channelId, Long stageId, UserParentInfo userParentInfo,
        CustomerLib customerLib, Date now) {
        LeadsLib leadsLib = new LeadsLib();
        leadsLib.setBizId(customerLib.getBizId());
        leadsLib.setCorpId(customerLib.getCorpId());
        leadsLib.setProductLineId(productLineId);
        leadsLib.setNum(idGen.getNum());
        leadsLib.setExtType(EXT_TYPE);
        leadsLib.setExtValue(userParentInfo.getId() + "");
        leadsLib.setCustomerId(customerLib.getId());
        leadsLib.setMobile(customerLib.getMobile());
        leadsLib.setName(customerLib.getName());
        leadsLib.setAreaId(customerLib.getAreaId());
        leadsLib.setGender(customerLib.getGender());
        leadsLib.setChannelId(channelId);
        leadsLib.setStageId(stageId);
        if (userParentInfo.getGradeId() != null && userParentInfo.getGradeId() > 0) {
            // 年级
            leadsLib.setP20(userParentInfo.getGradeId() + "");
        } else {
            leadsLib.setP20("0");
        }
        leadsLib.setP19("0");
        leadsLib.setP18("");
        Date register = GmtTime.newDate(userParentInfo.getGmtRegister(), now);
        if (register != null) {
            leadsLib.setP17(simpleDateFormat.format(register));
        }
        leadsLib.setP16("");
        leadsLib.setP15(ResourceType.A.getType() + "");
        leadsLib.setCustomerType(0);
        leadsLib.setBindingDeptId(-1L);
        leadsLib.setBindingUserId(-1L);
        leadsLib.setBindingTime(null);
        leadsLib.setLatestReleaseTime(null);
        leadsLib.setSourceType(SourceType.JYXB.getValue());
        leadsLib.setStatus(LeadsStatus.NOT_PROCESS.getValue());
        leadsLib.setCreateBy(-1L);
        leadsLib.setUpdateBy(-1L);
        // Uses the same registration date as p17. It stays null if GmtTime returns null.
        leadsLib.setCreateTime(register);
        leadsLib.setUpdateTime(now);
        return leadsLib;
    }

    /**
     * Starts every follow, call, recharge, consumption and class counter at zero and every
     * latest-time field at null. leadsLib must already hold its id and customerId.
     */
    private LeadsExtInfo newLeadsExtInfo(LeadsLib leadsLib) {
        LeadsExtInfo leadsExtInfo = new LeadsExtInfo();
        leadsExtInfo.setBizId(leadsLib.getBizId());
        leadsExtInfo.setLeadsId(leadsLib.getId());
        leadsExtInfo.setCustomerId(leadsLib.getCustomerId());
        leadsExtInfo.setTotalFollowCount(0);
        leadsExtInfo.setLatestFollowTime(null);
        leadsExtInfo.setLatestFollowUserId(null);
        leadsExtInfo.setTotalCallCount(0);
        leadsExtInfo.setCallSuccessCount(0);
        leadsExtInfo.setAssignRecentSuccessCallTime(null);
        leadsExtInfo.setAssignRecentUnSuccessCallTime(null);
        leadsExtInfo.setLatestCallTime(null);
        leadsExtInfo.setLatestCallSuccessTime(null);
        leadsExtInfo.setLatestRechargeTime(null);
        leadsExtInfo.setTotalRechargeCount(0);
        leadsExtInfo.setTotalChargeAmount(0L);
        leadsExtInfo.setTotalConsumAmount(0L);
        leadsExtInfo.setTotalRefundAmount(0L);
        leadsExtInfo.setRemainAmount(0L);
        leadsExtInfo.setConsume30(0L);
        leadsExtInfo.setConsume7(0L);
        leadsExtInfo.setConsume3(0L);
        leadsExtInfo.setLatestLessonTime(null);
        leadsExtInfo.setTrailClassCount(0);
        leadsExtInfo.setPublicClassCount(0);
        leadsExtInfo.setExclusiveRemainAmount(0L);
        return leadsExtInfo;
    }
}
