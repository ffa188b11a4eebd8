/*
 * Turns changed rows of a customer-distribution table, delivered as Canal binlog data, into CRM
 * customer and lead records. insert and update parse each row the same way and hand the parsed
 * batch to saveOrUpdate. saveOrUpdate resolves the business's default product line, first stage
 * and register channel once per batch. It then looks up each row's lead by mobile within that
 * product line, and either creates the customer, lead, extension and customer-center detail or
 * refreshes the existing lead. Both paths end by trying system allocation of the lead, and
 * fixKeywords builds the invitation text kept in the lead's p18 field.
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
import cn.mirevo.crm.dal.jyxb.entity.UserParentBasicInfo;
import cn.mirevo.crm.dal.jyxb.entity.UserScholarBasicInfo;
import cn.mirevo.crm.dal.jyxb.mapper.ContentItemListMapper;
import cn.mirevo.crm.dal.jyxb.mapper.UserParentBasicInfoMapper;
import cn.mirevo.crm.dal.jyxb.mapper.UserScholarBasicInfoMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsExtInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsExtInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsValueMapper;
import cn.mirevo.crm.jyxb.sync.dto.CustomerDistribute;
import cn.mirevo.crm.jyxb.sync.service.TCustomerDistributeSyncService;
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
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TCustomerDistributeSyncServiceImpl extends AbstractSyncBinlogService implements TCustomerDistributeSyncService {

    private static final Logger log = LoggerFactory.getLogger(TCustomerDistributeSyncServiceImpl.class);

    private static final String EXT_TYPE = "JYXB_USER_PARENT_ID";

    /**
     * Source key of the fallback channel, used when a row's own channel name matches no channel of
     * the business.
     */
    private static final String JYXB_REGISTER = "register";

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
    private ContentItemListMapper contentItemListMapper;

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
    private UserParentBasicInfoMapper userParentBasicInfoMapper;
    @Autowired
    private UserScholarBasicInfoMapper userScholarBasicInfoMapper;

    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);

    @Override
    public void insert(Long bizId, String corpId, CanalKafkaData canalKafkaData) {
        log.info("增量同步学生数据:{}", canalKafkaData.getData());
        int size = canalKafkaData.getData().size();
        CustomerDistribute dist;
        List<CustomerDistribute> list = Lists.newArrayListWithCapacity(size);
        Map<String, String> data;
        for (int i = 0; i < size; i++) {
            data = canalKafkaData.getData().get(i);
            try {
                dist = JacksonUtil.str2Obj(JacksonUtil.obj2Str(data), CustomerDistribute.class);
                list.add(dist);
            } catch (Exception e) {
                e.printStackTrace();
                log.error("Parse t_customer_distribute failed:{}", data, e);
            }
        }
        // Only a non-empty batch reaches saveOrUpdate, so when every row failed to parse none of
        // the product-line, stage or channel lookups run.
        if (CollectionUtils.isNotEmpty(list)) {
            log.info("增量同步学生数据:{}", list.size());
            saveOrUpdate(bizId, corpId, list);
        }
    }

    @Override
    public void update(Long bizId, String corpId, CanalKafkaData canalKafkaData) {
        int size = canalKafkaData.getData().size();
        CustomerDistribute dist;
        List<CustomerDistribute> list = Lists.newArrayListWithCapacity(size);
        Map<String, String> data;
        for (int i = 0; i < size; i++) {
            data = canalKafkaData.getData().get(i);
            try {
                dist = JacksonUtil.str2Obj(JacksonUtil.obj2Str(data), CustomerDistribute.class);
                list.add(dist);
            } catch (Exception e) {
                e.printStackTrace();
                log.error("Parse t_customer_distribute failed:{}", data, e);
            }
        }
        if (CollectionUtils.isNotEmpty(list)) {
            log.info("增量同步学生数据:{}", list.size());
            saveOrUpdate(bizId, corpId, list);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void saveOrUpdate(Long bizId, String corpId, List<CustomerDistribute> list) {
        ProductLine productLine = productLineMapper.getDefaultByBizId(bizId);
        if (productLine == null) {
            // 未初始化销售线
            log.warn("尚未初始化销售线，暂时无法同步家有学霸数据。bizId:{}", bizId);
            return;
        }

        // 客户阶段
        StageDto stageDto = scrmStageService.getFirstStage(bizId);
        if (null == stageDto) {
            // 未初始化第一个阶段
            log.warn("尚未初始化客户阶段，暂时无法同步家有学霸数据。bizId:{}", bizId);
            return;
        }

        ChannelDto channelDto = scrmChannelService.getBySourceKey(bizId, JYXB_REGISTER);
        if (null == channelDto) {
            // 未初始化渠道
            log.warn("尚未初始化家有学霸渠道，暂时无法同步家有学霸数据。bizId:{}", bizId);
        }

        Long productLineId = productLine.getId();
        for (CustomerDistribute dist : list) {
            try {
                // Resolved per row by the channel name carried in the data; when found it takes
                // precedence over the register channel.
                ChannelDto distChannel = scrmChannelService.getBySourceName(bizId, dist.getChannel());

                // The match key is mobile plus the default product line, so a mobile that only has
                // a lead under another product line gets a new lead here.
                LeadsLib leadsLib = leadsLibMapper.getByMobileAndProductLine(bizId, dist.getMobile(), productLineId);
                // 保存学生基础信息
                if (leadsLib == null) {
                    add(bizId, corpId, productLine, channelDto, distChannel, stageDto, dist);
                } else {
                    update(bizId, channelDto, distChannel, leadsLib, dist);
                }
            } catch (Exception e) {
                log.error("增量同步学生信息失败:{}", dist, e);
            }
        }
    }

    /**
     * Insert order matters: newLeadsLib reads customerLib.getId() after the customer insert, and
     * newLeadsExtInfo reads leadsLib.getId() after the lead insert. Moving a builder above the
     * insert it depends on would pass an unset id.
     */
    private void add(Long bizId, String corpId,
                     ProductLine productLine,
                     ChannelDto channel,
                     ChannelDto distChannel,
                     StageDto stage,
                     CustomerDistribute dist) {
        log.info("增量保存学生信息, channel:{}, distChannel:{}, dist:{}", channel, distChannel, dist);
        String mobile = dist.getMobile();
        Date now = new Date();
        Long productLineId = productLine.getId();
        Long stageId = stage.getId();
        // Channel choice, in order: the row's own channel, then the register channel, else id -1
        // with no channel num. For example, an unknown row channel with a register channel of id 7
        // gives channelId 7.
        Long channelId = -1L;
        String channelNum = null;
        if (distChannel != null) {
            channelId = distChannel.getId();
            channelNum = distChannel.getNum();
        } else if (channel != null) {
            channelId = channel.getId();
            channelNum = channel.getNum();
        }

        // Fetched once by mobile and used for both the CustomerLib record and the customer-center
        // detail, so both carry the same customer number.
        String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, mobile);
        // 保存客户数据
        CustomerLib customerLib = newCustomerLib(bizId, corpId, dist, customerNum, now);
        customerLibMapper.insert(customerLib);

        // 保存商机数据
        LeadsLib leadsLib = newLeadsLib(productLineId, channelId, stageId, dist, customerLib, now);
        leadsLibMapper.insert(leadsLib);

        // Called after the insert, with p19 and p20 already set by newLeadsLib.
        leadsValueService.syncGradeSubject(leadsLib);
        // 保存商机扩展信息
        LeadsExtInfo leadsExtInfo = newLeadsExtInfo(leadsLib);
        leadsExtInfoMapper.insert(leadsExtInfo);

        // 保存客户明细信息
        CustomerDetailReq detail = new CustomerDetailReq();
        detail.setBizId(bizId);
        detail.setCustomerNum(customerNum);
        // The detail's channel field takes the channel num string, not the numeric id, and stays
        // unset when no channel was resolved.
        detail.setSource("crm");
        detail.setName(customerLib.getName());
        detail.setArea(customerLib.getAreaId());
        detail.setGender(customerLib.getGender());
        detail.setCreateTime(customerLib.getCreateTime());
        if (channelNum != null) {
            detail.setChannelId(channelNum);
        }
        ccCustomerDetailService.add(detail);

        // An allocation failure is only logged; the customer, lead and detail records written
        // above stay in place.
        try {
            jyxbLeadsAutoOperateService.systemAlloc(leadsLib.getId());
        } catch (Exception e) {
            log.error("系统分配失败, leadsId:{}, info:{}", leadsLib.getId(), dist, e);
        }
    }

    /**
     * Refreshes an existing lead from a row. When the lead's extType is blank, the linked
     * CustomerLib also gets the new name and, only for a positive areaCode, the new area, and that
     * area is copied onto the lead. Otherwise only lead fields change. Both branches rewrite name,
     * grade (p20), subject (p19) and keywords (p18), then resync grade and subject.
     */
    private void update(Long bizId, ChannelDto channel, ChannelDto distChannel, LeadsLib leadsLib, CustomerDistribute dist) {
        log.info("增量保存学生信息, channel:{}, distChannel:{}, dist:{}", channel, distChannel, dist);
        Date now = new Date();

        String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, dist.getMobile());

        Long channelId = -1L;
        String channelNum = null;
        if (distChannel != null) {
            channelId = distChannel.getId();
            channelNum = distChannel.getNum();
        } else if (channel != null) {
            channelId = channel.getId();
            channelNum = channel.getNum();
        }

        if (StringUtils.isBlank(leadsLib.getExtType())) {
            CustomerLib customerLib = customerLibMapper.selectById(leadsLib.getCustomerId());
            customerLib.setName(dist.getName());
            // A null or non-positive areaCode keeps the customer's existing area rather than
            // clearing it.
            if (dist.getAreaCode() != null && dist.getAreaCode() > 0) {
                customerLib.setAreaId(dist.getAreaCode() + "");
            }
            customerLibMapper.updateById(customerLib);

            leadsLib.setName(dist.getName());
            leadsLib.setAreaId(customerLib.getAreaId());
            // The grade name is mapped to an id through the content item list. A blank name or a
            // name with no id stores "0"; a name that maps to id 5 stores "5".
            if (StringUtils.isNotBlank(dist.getGrade())) {
                Integer gradeId = contentItemListMapper.getGradeIdByName(dist.getGrade());
                if (gradeId != null) {
                    leadsLib.setP20(gradeId + "");
                } else {
                    leadsLib.setP20("0");
                }
            } else {
                leadsLib.setP20("0");
            }
            // Same mapping as grade, into p19.
            if (StringUtils.isNotBlank(dist.getSubject())) {
                Integer subjectId = contentItemListMapper.getSubjectIdByName(dist.getSubject());
                if (subjectId != null) {
                    leadsLib.setP19(subjectId + "");
                } else {
                    leadsLib.setP19("0");
                }
            } else {
                leadsLib.setP19("0");
            }
            // p18 is rebuilt from the current channel, keyword and promotionUid on every update,
            // replacing what was stored.
            String keywords = fixKeywords(dist.getChannel(), dist.getKeyword(), dist.getPromotionUid());
            leadsLib.setP18(keywords);

            leadsValueService.syncGradeSubject(leadsLib);
        } else {
            leadsLib.setName(dist.getName());
            // Same grade and subject mapping as the blank-extType branch, but the customer record
            // and the lead's area are left untouched.
            if (StringUtils.isNotBlank(dist.getGrade())) {
                Integer gradeId = contentItemListMapper.getGradeIdByName(dist.getGrade());
                if (gradeId != null) {
                    leadsLib.setP20(gradeId + "");
                } else {
                    leadsLib.setP20("0");
                }
            } else {
                leadsLib.setP20("0");
            }
            if (StringUtils.isNotBlank(dist.getSubject())) {
                Integer subjectId = contentItemListMapper.getSubjectIdByName(dist.getSubject());
                if (subjectId != null) {
                    leadsLib.setP19(subjectId + "");
                } else {
                    leadsLib.setP19("0");
                }
            } else {
                leadsLib.setP19("0");
            }
            String keywords = fixKeywords(dist.getChannel(), dist.getKeyword(), dist.getPromotionUid());
            leadsLib.setP18(keywords);
            leadsValueService.syncGradeSubject(leadsLib);
        }
        // A channel change is only logged. The channel is always overwritten below, so a row whose
        // channel no longer resolves moves the lead to the register channel or to -1.
        if (!Objects.equals(leadsLib.getChannelId(), channelId)) {
            log.info("线索渠道更新, leadsLib.id:{}, channelId:{}->{}", leadsLib.getId(), leadsLib.getChannelId(), channelId);
        }
        leadsLib.setChannelId(channelId);
        // -1 marks the system as the actor, as on records created by this sync.
        leadsLib.setUpdateBy(-1L);
        leadsLib.setUpdateTime(now);
        leadsLibMapper.updateById(leadsLib);

        // 保存客户明细信息
        CustomerDetailReq detail = new CustomerDetailReq();
        detail.setBizId(bizId);
        detail.setCustomerNum(customerNum);
        detail.setSource("crm");
        // The name is sent to the customer center only when the lead's extValue is blank;
        // otherwise the request carries no name.
        if (StringUtils.isBlank(leadsLib.getExtValue())) {
            detail.setName(dist.getName());
        }
        if (channelNum != null) {
            detail.setChannelId(channelNum);
        }
        ccCustomerDetailService.add(detail);
        // Allocation is tried again only for leads still in NOT_PROCESS, the status new leads
        // start with; leads in any other status are just logged.
        if (leadsLib.getStatus() == LeadsStatus.NOT_PROCESS.getValue()) {
            try {
                jyxbLeadsAutoOperateService.systemAlloc(leadsLib.getId());
            } catch (Exception e) {
                log.error("系统分配失败, leadsId:{}, info:{}", leadsLib.getId(), dist, e);
            }
        } else {
            // 已经分配了，不支持再分配
            log.info("此线索已分配，不再继续分配。leadsId:{}, info:{}", leadsLib.getId(), dist);
        }
    }

    /**
     * Builds an unsaved customer. num comes from idGen and is separate from the customer-center
     * customerNum. A positive areaCode becomes its decimal string, while null or 0 gives "".
     * createTime comes from GmtTime.newDate with the row's gmtCreate and now, while updateTime is
     * always now.
     */
    private CustomerLib newCustomerLib(Long bizId, String corpId, CustomerDistribute info, String customerNum, Date now) {
        CustomerLib record = new CustomerLib();
        record.setBizId(bizId);
        record.setCorpId(corpId);
        record.setNum(idGen.getNum());
        record.setCustomerNum(customerNum);
        record.setMobile(info.getMobile());
        record.setName(info.getName());
        if (info.getAreaCode() != null && info.getAreaCode() > 0) {
            record.setAreaId(info.getAreaCode() + "");
        } else {
            record.setAreaId("");
        }
        record.setCreateBy(-1L);
        record.setUpdateBy(-1L);
        record.setCreateTime(GmtTime.newDate(info.getGmtCreate(), now));
        record.setUpdateTime(now);
        return record;
    }

    @Override
    public String fixKeywords(String channel, String keyword, Long promotionUid) {
        // 通过xxx（姓名） xxxx（手机号）邀请  分享人姓名+（手机号）邀请
        String result = "";
        if (StringUtils.isNotBlank(channel)) {
            String name = "";
            String mobile = "";
            switch (channel) {
                case "老师邀请/推荐家长":
                case "老师APP内邀请码注册":
                    //查询出老师的姓名和手机号
                    if (Objects.nonNull(promotionUid)) {
                        UserScholarBasicInfo userScholarBasicInfo = userScholarBasicInfoMapper.selectById(promotionUid);
                        if (Objects.nonNull(userScholarBasicInfo)) {
                            name = userScholarBasicInfo.getNickName();
                            mobile = userScholarBasicInfo.getMobile();
                        }
                    }
                    break;
                case "学生邀请/推荐家长":
                case "学生APP内邀请码注册":
                case "家长抽奖邀请家长":
                    //根据promotionUid查询到家长的信息
                    if (Objects.nonNull(promotionUid)) {
                        UserParentBasicInfo userParentBasicInfo = userParentBasicInfoMapper.selectById(promotionUid);
                        if (Objects.nonNull(userParentBasicInfo)) {
                            name = userParentBasicInfo.getName();
                            mobile = userParentBasicInfo.getMobile();
                        }
                    }
                    break;
                case "家长邀请家长":
                    if (StringUtils.isNotBlank(keyword)) {
                        String shareStudentId = keyword;
                        // The keyword string is used directly as the parent's key for the lookup.
                        UserParentBasicInfo userParentBasicInfo = userParentBasicInfoMapper.selectById(shareStudentId);
                        if (Objects.nonNull(userParentBasicInfo)) {
                            name = userParentBasicInfo.getName();
                            mobile = userParentBasicInfo.getMobile();
                        }
                    }
                    break;
                case "家长推荐家长": {
                    if (StringUtils.isNotBlank(keyword)) {
                        //推荐家长取p18直接展示
                        if (!(keyword.contains("通过") || keyword.contains("邀请"))) {
                            keyword = String.format("通过 %s 邀请", keyword);
                        }
                    }
                    break;
                }
                case "粉丝活动注册":
                    //根据手机号查询老师的信息
                    if (StringUtils.isNotBlank(keyword)) {
                        String shareTeacherPhone = keyword;
                        UserScholarBasicInfo userScholarBasicInfo = userScholarBasicInfoMapper.selectByMobile(shareTeacherPhone);
                        if (Objects.nonNull(userScholarBasicInfo)) {
                            name = userScholarBasicInfo.getNickName();
                            mobile = userScholarBasicInfo.getMobile();
                        }
                    }
                    break;
                default:
                    break;
            }
            // Both values must be non-blank. A user found with a blank mobile falls back to the
            // keyword instead of producing a half-filled sentence.
            if (StringUtils.isNoneBlank(name, mobile)) {
                result = getKeywords(name, mobile);
            } else if (StringUtils.isNotBlank(keyword)) {
                result = keyword;
            }
        }
        // Covers a blank channel or a blank built result; the fallback keyword may itself be blank
        // or null.
        if (StringUtils.isBlank(result)) {
            result = keyword;
        }
        return result;
    }


    /**
     * Name "A" and mobile "m" give "通过 A m 邀请".
     */
    private String getKeywords(String name, String mobile) {//通过 分享人姓名 分享人的手机号 邀请
        return String.format("通过 %s %s 邀请", name, mobile);
    }

    /**
     * Copies bizId, corpId, customerId, mobile, name, area and gender from the saved customer, so
     * the customer must already be inserted. The new lead is unbound: department and user are -1
     * and binding and release times are null. It has source JYXB, resource type A in p15 and
     * status NOT_PROCESS. Grade and subject map to p20 and p19 with "0" for blank or unknown
     * names, the same rule update uses.
     */
    private LeadsLib newLeadsLib(Long productLineId, Long channelId, Long stageId,
                                 CustomerDistribute dist, CustomerLib customer, Date now) {
        LeadsLib record = new LeadsLib();
        record.setBizId(customer.getBizId());
        record.setCorpId(customer.getCorpId());
        record.setProductLineId(productLineId);
        record.setNum(idGen.getNum());
        record.setCustomerId(customer.getId());
        record.setMobile(customer.getMobile());
        record.setName(customer.getName());
        record.setAreaId(customer.getAreaId());
        record.setGender(customer.getGender());
        record.setChannelId(channelId);
        record.setStageId(stageId);

        // 年级为空或查不到时，默认给0
        if (StringUtils.isNotBlank(dist.getGrade())) {
            Integer gradeId = contentItemListMapper.getGradeIdByName(dist.getGrade());
            if (gradeId != null) {
                record.setP20(gradeId + "");
            } else {
                record.setP20("0");
            }
        } else {
            record.setP20("0");
        }

        // 科目为空或查不到时，默认给0
        if (StringUtils.isNotBlank(dist.getSubject())) {
            Integer subjectId = contentItemListMapper.getSubjectIdByName(dist.getSubject());
            if (subjectId != null) {
                record.setP19(subjectId + "");
            } else {
                record.setP19("0");
            }
        } else {
            record.setP19("0");
        }
        // Same keyword building that update applies, so created and refreshed leads hold p18 in
        // one format.
        String keywords = fixKeywords(dist.getChannel(), dist.getKeyword(), dist.getPromotionUid());
        record.setP18(keywords);
        record.setP15(ResourceType.A.getType() + "");
        record.setCustomerType(0);
        record.setBindingDeptId(-1L);
        record.setBindingUserId(-1L);
        // 同步过来的学生，绑定时间为空
        record.setBindingTime(null);
        // 最近释放时间为空
        record.setLatestReleaseTime(null);
        record.setSourceType(SourceType.JYXB.getValue());
        record.setStatus(LeadsStatus.NOT_PROCESS.getValue());
        record.setCreateBy(-1L);
        record.setUpdateBy(-1L);
        record.setCreateTime(GmtTime.newDate(dist.getGmtCreate(), now));
        record.setUpdateTime(now);
        return record;
    }

    /**
     * Starts the lead's counters and amounts at zero and its latest-activity times at null. The
     * lead must already have its id from the insert, since that id becomes leadsId.
     */
    private LeadsExtInfo newLeadsExtInfo(LeadsLib leadsLib) {
        LeadsExtInfo record = new LeadsExtInfo();
        record.setBizId(leadsLib.getBizId());
        record.setLeadsId(leadsLib.getId());
        record.setCustomerId(leadsLib.getCustomerId());
        record.setTotalFollowCount(0);
        record.setLatestFollowTime(null);
        record.setLatestFollowUserId(null);
        record.setTotalCallCount(0);
        record.setCallSuccessCount(0);
        record.setAssignRecentSuccessCallTime(null);
        record.setAssignRecentUnSuccessCallTime(null);
        record.setLatestCallTime(null);
        record.setLatestCallSuccessTime(null);
        record.setLatestRechargeTime(null);
        record.setTotalRechargeCount(0);
        record.setTotalChargeAmount(0L);
        record.setTotalConsumAmount(0L);
        record.setTotalRefundAmount(0L);
        record.setRemainAmount(0L);
        record.setConsume30(0L);
        record.setConsume7(0L);
        record.setConsume3(0L);
        record.setLatestLessonTime(null);
        record.setTrailClassCount(0);
        record.setPublicClassCount(0);
        record.setExclusiveRemainAmount(0L);
        return record;
    }
}
