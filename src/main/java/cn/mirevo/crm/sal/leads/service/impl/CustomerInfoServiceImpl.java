/*
 * Serves the customer detail views of a CRM lead: reading and editing its business fields, tags,
 * follow-ups, stage, bindings and contact mobiles. Every operation uses the current user's biz
 * from LoginUtils and a customer num, usually with a product line. Most operations find the
 * LeadsLib row through getByCustomerNum, with getLeadsLib also trying linked customer nums. They
 * then write the lead, its CustomerLib row and raw leads, and push changes to the customer-center
 * services. Field edits are diffed into FieldUpdateInfo lists by compare and isUpdated and
 * recorded through CustomerTrendService. follow calls modStage before saving tags and the follow
 * record, and modContactMobile can call itself once to apply a mobile swap before publishing a
 * Kafka callback.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.conf.LeadsConfBaseDto;
import cn.mirevo.crm.common.dto.conf.LeadsConfDto;
import cn.mirevo.crm.common.dto.conf.LeadsConfExtend;
import cn.mirevo.crm.common.dto.conf.MultiFollowConf;
import cn.mirevo.crm.common.dto.follow.FollowContentRespDto;
import cn.mirevo.crm.common.dto.follow.FollowListReqDto;
import cn.mirevo.crm.common.dto.follow.FollowRespDto;
import cn.mirevo.crm.common.dto.thead.THeadCelDto;
import cn.mirevo.crm.common.dto.trend.FieldUpdateInfo;
import cn.mirevo.crm.common.enums.AllocType;
import cn.mirevo.crm.common.enums.LeadsFieldSysEnum;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.ModBaseInfoDto;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.crm.common.utils.ApiModelParser;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.config.entity.LeadsConfig;
import cn.mirevo.crm.dal.config.entity.ProductLine;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsFollowRecord;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.LeadsTag;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.AbandonLibMapper;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsFollowRecordMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTagMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.sal.conf.service.LeadsConfService;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.follow.dto.FollowReqDto;
import cn.mirevo.crm.sal.follow.service.CustomerTrendService;
import cn.mirevo.crm.sal.follow.service.FollowService;
import cn.mirevo.crm.sal.leads.dto.SimpleBindInfo;
import cn.mirevo.crm.sal.leads.dto.SimpleDeptBindInfo;
import cn.mirevo.crm.sal.leads.dto.SimpleUserBindInfo;
import cn.mirevo.crm.sal.leads.dto.req.CustomerNumReq;
import cn.mirevo.crm.sal.leads.dto.resp.LeadsBaseInfo;
import cn.mirevo.crm.sal.leads.dto.resp.LeadsBusinessInfo;
import cn.mirevo.crm.sal.leads.service.CustomerInfoService;
import cn.mirevo.crm.sal.leads.service.CustomerSyncService;
import cn.mirevo.crm.sal.leads.service.LeadsBusinessExtensionService;
import cn.mirevo.crm.sal.leads.service.LeadsExtInfoService;
import cn.mirevo.crm.sal.leads.service.LeadsStageService;
import cn.mirevo.crm.sal.leads.service.LeadsTagService;
import cn.mirevo.crm.sal.task.CustomerAssociateTask;
import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.ModMobileReq;
import cn.mirevo.customer.center.dto.req.SetBindingReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.dto.req.follow.CsStage;
import cn.mirevo.customer.center.dto.req.follow.FollowInfoDto;
import cn.mirevo.customer.center.dto.req.follow.FollowQueryParams;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;
import cn.mirevo.customer.center.dto.req.follow.StageInfoDto;
import cn.mirevo.customer.center.dto.resp.CustomerBindingResp;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.dto.resp.CustomerStageInfoResp;
import cn.mirevo.customer.center.dto.resp.FollowListResp;
import cn.mirevo.customer.center.dto.resp.FollowResp;
import cn.mirevo.customer.center.enums.CustomerFollowType;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerBindService;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerFollowRecordService;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CommonKafkaMsg;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.enums.TagAutoType;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmCallService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmContactService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.ScrmTagAutoService;
import com.kuaike.scrm.common.service.ScrmTagService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.service.dto.resp.CallRecordDto;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;
import com.kuaike.scrm.common.service.dto.resp.ContactAssociateResp;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import com.kuaike.scrm.common.service.dto.resp.TagAutoRespDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

/**
 * 线索客户操作实现类
 */
@Service
public class CustomerInfoServiceImpl implements CustomerInfoService {

    private static final Logger log = LoggerFactory.getLogger(CustomerInfoServiceImpl.class);

    /**
     * Matches an underscore plus the word character after it; lineToHump upper-cases that
     * character and drops the underscore.
     */
    private static Pattern linePattern = Pattern.compile("_(\\w)");

    @Resource
    LeadsTagMapper leadsTagMapper;

    @Resource
    private LeadsLibMapper leadsLibMapper;

    @Resource
    private CcCustomerFollowRecordService ccCustomerFollowRecordService;

    /**
     * Same service type as ccCustomerInfoService; this field serves the stage and detail queries,
     * while the other carries modCustomerMobiles.
     */
    @Resource
    private CcCustomerInfoService customerInfoService;

    @Resource
    private CcCustomerDetailService ccCustomerDetailService;

    @Resource
    private CcCustomerBindService ccCustomerBindService;

    @Resource
    private ScrmCallService scrmCallService;

    @Resource
    private ScrmUserService scrmUserService;

    @Resource
    private LeadsTagService leadsTagService;

    @Resource
    private ProductLineService productLineService;

    @Resource
    private ScrmStageService scrmStageService;

    @Resource
    private LeadsBindingInfoMapper leadsBindingInfoMapper;

    @Resource
    private CustomerLibMapper customerLibMapper;

    @Resource
    private CustomerTrendService customerTrendService;

    @Resource
    private RawLeadsLibMapper rawLeadsLibMapper;

    @Resource
    private ScrmChannelService scrmChannelService;

    @Resource
    private LeadsConfService leadsConfService;

    @Resource
    private AreaService areaService;

    @Resource
    private ScrmContactService scrmContactService;

    @Resource
    private DeptLibMapper deptLibMapper;

    @Resource
    private AbandonLibMapper abandonLibMapper;

    @Resource
    private NodeService nodeService;

    @Resource
    private PublicLibMapper publicLibMapper;

    @Resource
    private LeadsFollowRecordMapper leadsFollowRecordMapper;

    @Resource
    private IdGen idGen;

    @Resource
    private CustomerSyncService customerSyncService;

    @Autowired
    private LeadsStageService leadsStageService;

    @Resource
    private SysConfigService sysConfigService;

    @Resource
    private CcCustomerNumService customerNumService;

    @Resource
    private CcCustomerInfoService ccCustomerInfoService;

    @Resource
    private CcCustomerEventService ccCustomerEventService;

    @Resource
    private ScrmBizService scrmBizService;

    @Resource
    private CrmLeadsService crmLeadsService;


    @Autowired
    private FollowService followService;

    @Autowired
    private CustomerAssociateTask customerAssociateTask;

    /**
     * Sends the JSON-serialized CommonKafkaMsg built at the end of modContactMobile.
     */
    @Autowired
    private KafkaTemplate<String,String> kafkaTemplate;

    @Autowired
    private ScrmTagAutoService scrmTagAutoService;

    @Autowired
    private ScrmTagService scrmTagService;

    @Autowired
    private LeadsExtInfoService leadsExtInfoService;

    /**
     * Kafka topic that modContactMobile sends its base_info_edit_callback message to.
     */
    @Value("${kafka.topic.scrm_common_msg}")
    private String topic;

    @Autowired
    private LeadsBusinessExtensionService leadsBusinessExtensionService;

    /**
     * Pages through the customer-center follow records of one customer, limited to the user and
     * module follow types. Each record becomes a FollowRespDto with its stage change, follower
     * name and call recording data. The PageDto returned by the customer center is written back
     * onto reqDto, so the caller reads totals from the request object.
     */
    @Override
    public List<FollowRespDto> followList(FollowListReqDto reqDto) {
        Long bizId = LoginUtils.getCurrentUserBizId();
        String customerNum = reqDto.getCustomerNum();
        PageDto pageDto = reqDto.getPageDto();
        // A missing biz, a blank customer num or a null pageDto fails fast with
        // IllegalArgumentException from Guava Preconditions.
        Preconditions.checkArgument(bizId != null);
        Preconditions.checkArgument(StringUtils.isNotBlank(customerNum));
        Preconditions.checkArgument(pageDto != null, "pageDto is null!");
        FollowQueryParams followQueryParams = new FollowQueryParams();
        followQueryParams.setPageDto(pageDto);
        followQueryParams.setBizId(bizId);
        followQueryParams.setCustomerNum(customerNum);
        followQueryParams.setFollowTypes(Lists.newArrayList(CustomerFollowType.USER_FOLLOW.getValue(),
            CustomerFollowType.MOD_FOLLOW.getValue()));
        FollowListResp resp = ccCustomerFollowRecordService.list(followQueryParams);
        reqDto.setPageDto(resp.getPageDto());
        List<FollowResp> list = resp.getList();
        // An empty page returns an empty list before any call-record or user lookup is made.
        if(CollectionUtils.isEmpty(list)){
            return Lists.newArrayList();
        }
        // The first pass gathers call record ids and creator ids, so recordings and user names are
        // fetched with one batch call each.
        List<String> callRecordIds = Lists.newArrayList();
        Set<Long> userIds = Sets.newHashSet();
        list.forEach(followResp -> {
            JsonContentDto jsonContent = followResp.getJsonContent();
            FollowInfoDto followInfo = jsonContent.getFollowInfo();
            if(StringUtils.isNotBlank(followInfo.getCallRecordId())){
                callRecordIds.add(followInfo.getCallRecordId());
            }
            userIds.add(followInfo.getCreateBy());
        });
        List<CallRecordDto> callRecords = scrmCallService.recordList(callRecordIds);
        // Keyed by call record num; Collectors.toMap throws IllegalStateException if two returned
        // records share a num.
        Map<String, CallRecordDto> relationDtoMap = callRecords.stream().collect(Collectors.toMap(CallRecordDto::getNum, Function.identity()));
        Map<Long, String> userMap = scrmUserService.getNameByIds(userIds);
        List<FollowRespDto> result = Lists.newArrayList();
        for(FollowResp followResp : list){
            FollowRespDto respDto = new FollowRespDto();
            JsonContentDto jsonContent = followResp.getJsonContent();
            StageInfoDto stageInfo = jsonContent.getStageInfo();
            FollowInfoDto followInfo = jsonContent.getFollowInfo();
            // Stage before and after are filled only when the record carries stage info;
            // toStageDto maps a missing stage to null.
            if(!ObjectUtils.isEmpty(stageInfo)){
                respDto.setStageBefore(toStageDto(stageInfo.getOldStage()));
                respDto.setStageAfter(toStageDto(stageInfo.getNewStage()));
            }
            String source = followResp.getSource();
            // Records from the crm source show the crm user name looked up by creator id; other
            // sources show the wework user name carried on the record.
            respDto.setFollowUser("crm".equals(source)?userMap.get(followInfo.getCreateBy()):followResp.getWeworkUserName());
            respDto.setFollowType(followInfo.getType());
            respDto.setCreateTime(followResp.getFollowTime());
            respDto.setFollowContent(followInfo.getRemark());
            respDto.setAppointmentTime(followInfo.getAppointmentTime());
            // Recording url and duration are copied only when the referenced call record came back
            // from the batch lookup.
            if(StringUtils.isNotBlank(followInfo.getCallRecordId())){
                CallRecordDto callRecordDto = relationDtoMap.get(followInfo.getCallRecordId());
                if(!ObjectUtils.isEmpty(callRecordDto)){
                    respDto.setVideoUrl(callRecordDto.getVoiceUrl());
                    respDto.setVideoDuration(callRecordDto.getCallDuration());
                }
            }
            result.add(respDto);
        }

        return result;
    }

    /**
     * Runs the same customer-center query as followList but returns only type, time and content,
     * so it makes no call-record or user lookups.
     */
    @Override
    public List<FollowContentRespDto> followContentList(FollowListReqDto reqDto) {
        Long bizId = LoginUtils.getCurrentUserBizId();
        String customerNum = reqDto.getCustomerNum();
        PageDto pageDto = reqDto.getPageDto();
        log.info("followContentList bizId: {}, customerNum: {}", bizId, customerNum);
        Preconditions.checkArgument(bizId != null);
        Preconditions.checkArgument(StringUtils.isNotBlank(customerNum));
        Preconditions.checkArgument(pageDto != null, "pageDto is null!");
        FollowQueryParams followQueryParams = new FollowQueryParams();
        followQueryParams.setPageDto(pageDto);
        followQueryParams.setBizId(bizId);
        followQueryParams.setCustomerNum(customerNum);
        followQueryParams.setFollowTypes(Lists.newArrayList(CustomerFollowType.USER_FOLLOW.getValue(),
            CustomerFollowType.MOD_FOLLOW.getValue()));
        FollowListResp resp = ccCustomerFollowRecordService.list(followQueryParams);
        // Writes the customer center's page info back so the caller can read paging totals from
        // reqDto.
        reqDto.setPageDto(resp.getPageDto());
        List<FollowResp> list = resp.getList();
        if(CollectionUtils.isEmpty(list)){
            return Lists.newArrayList();
        }
        List<FollowContentRespDto> result = Lists.newArrayList();
        for(FollowResp followResp : list){
            FollowContentRespDto respDto = new FollowContentRespDto();
            JsonContentDto jsonContent = followResp.getJsonContent();
            FollowInfoDto followInfo = jsonContent.getFollowInfo();
            respDto.setFollowType(followInfo.getType());
            respDto.setCreateTime(followResp.getFollowTime());
            respDto.setFollowContent(followInfo.getRemark());

            result.add(respDto);
        }

        return result;
    }

    /**
     * Edits a lead's base and business fields in one transaction. It diffs the request against the
     * stored lead, writes the request onto the lead, its CustomerLib row and every raw lead of
     * that customer, and applies extension fields by reflection. It also auto-tags from custom
     * field values when that rule is enabled, and records the diff as a customer trend.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void businessMod(LeadsBaseInfo leadsBaseInfo) {
        log.info("mod customer business info, params={}, operatorId={}", leadsBaseInfo, LoginUtils.getCurrentUserId());

        // The customer num is required; the product line num goes through validateProductLineNum
        // and its returned value is used for every lookup below.
        Preconditions.checkArgument(StringUtils.isNoneBlank(leadsBaseInfo.getCustomerNum()), "customer num is null!");
        Long bizId = LoginUtils.getCurrentUserBizId();
        String productLineNum = productLineService.validateProductLineNum(bizId, leadsBaseInfo.getProductLineNum());
        // getLeadsLib also tries the linked lead customer nums when the given num has no lead.
        LeadsLib leadsLib = getLeadsLib(LoginUtils.getCurrentUserBizId(), leadsBaseInfo.getCustomerNum(),
            productLineNum);
        if (leadsLib == null) {
             throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索未找到");
        }
       log.info("mod customer business info, leadsLib={}",leadsLib);
        // A missing area is replaced by an empty dto because compare reads
        // baseInfo.getArea().getId() without a null check.
        if (leadsBaseInfo.getArea() ==null) {
            leadsBaseInfo.setArea(new StrIdAndNameDto());
        }
        // The diff is taken against the stored values before the request fields below are cleared
        // or copied.
        List<FieldUpdateInfo> change = compare(leadsBaseInfo, leadsLib);
        // Nulling these keeps the request's num, mobiles, customer num and product line num from
        // being copied onto the lead, customer and raw-lead rows by the BeanUtils copies below.
        leadsBaseInfo.setNum(null);
        leadsBaseInfo.setMobile(null);
        leadsBaseInfo.setMobile1(null);
        leadsBaseInfo.setCustomerNum(null);
        leadsBaseInfo.setProductLineNum(null);
        BeanUtils.copyProperties(leadsBaseInfo, leadsLib);
        // The area is held as a dto on the request but as a plain id on the rows, so it is set
        // separately after each copy.
        leadsLib.setAreaId(leadsBaseInfo.getArea() != null ? leadsBaseInfo.getArea().getId() : null);

        boolean modExtendFields = false;

        // businessInfo maps field names to new values; only the market user key and names listed
        // in LeadsConfExtend.extendFields are applied to the lead here.
        if (MapUtils.isNotEmpty(leadsBaseInfo.getBusinessInfo())) {

            // Field name to display name for every configured field of this product line, used as
            // the label of extension field changes; toMap throws if two configs share a field
            // name.
            List<LeadsConfDto> confDtos = leadsConfService.listAllBu(bizId, productLineNum);

            Map<String, String> map = confDtos.stream()
                .collect(Collectors.toMap(LeadsConfDto::getFieldName, LeadsConfDto::getName));

            for (String key : leadsBaseInfo.getBusinessInfo().keySet()) {
                // customerId is set on the request after the copy onto the lead, so it can affect
                // only the later copies from the request, not the lead.
                if(key.equals("customerId")){
                    leadsBaseInfo.setCustomerId((String)leadsBaseInfo.getBusinessInfo().get(key));
                }
                // The market user arrives as a user num and is stored as the id returned by
                // getIdByNum; continue keeps this key out of the extension handling.
                if (key.equals(LeadsFieldSysEnum.MARKET_USER_ID.getFieldName())) {
                    leadsLib.setMarketUserId(scrmUserService.getIdByNum((String) leadsBaseInfo.getBusinessInfo().get(key)));
                    continue;
                }
                // Extension values are written by reflection onto the LeadsLib field with exactly
                // the same name. A missing field or a non-String value throws inside the try, is
                // printed and skipped, and the rest of the edit carries on.
                if (LeadsConfExtend.extendFields.contains(key)) {
                    try {
                        Field field = LeadsLib.class.getDeclaredField(key);
                        field.setAccessible(true);
                        // The old value is stringified for the comparison; isEquals treats null
                        // and blank as equal, so clearing an already blank field records no
                        // change.
                        String oldValue = (field.get(leadsLib) == null) ? null : String.valueOf(field.get(leadsLib));
                        String newValue = (String) leadsBaseInfo.getBusinessInfo().get(key);
                        if (!isEquals(oldValue, newValue)) {
                            FieldUpdateInfo update = new FieldUpdateInfo();
                            update.setName(map.get(field.getName()));
                            update.setBefore(StringUtils.isNotBlank(oldValue) ? oldValue : "");
                            update.setAfter(StringUtils.isNotBlank(newValue) ? newValue : "");
                            change.add(update);
                        }
                        // The value is set even when unchanged, and modExtendFields is raised for
                        // any applied extension key, so saveLeadsExtension runs whenever one is
                        // present.
                        field.set(leadsLib, newValue);
                        modExtendFields = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        List<String> autoCreateTagIds = Lists.newArrayList();
        // Auto-tag rules of the biz, keyed by type with their enable flag; toMap throws if two
        // rules share a type.
        List<TagAutoRespDto> tagAutoRespDtos = scrmTagAutoService.list(bizId);
        Map<Integer,Integer> typeAndIsEnableMap = tagAutoRespDtos.stream().collect(Collectors.toMap(TagAutoRespDto :: getType,TagAutoRespDto :: getIsEnable));
        // 开启业务信息自动打标签时，按扩展字段值生成标签
        if(NumberUtils.INTEGER_ONE.equals(typeAndIsEnableMap.get(TagAutoType.CUSTOMER_BUSINESS_INFO.getValue()))){
            // Custom field values keyed by field name. Each config from
            // getAllNeedMakeTagGroupConfigs whose field has a non-blank value yields tags in a
            // group named after that config.
            Map<String, String> customerFieldValMap = leadsBaseInfo.getCustomFieldAndVal();
            List<LeadsConfig> leadsConfigs = leadsConfService.getAllNeedMakeTagGroupConfigs(bizId, leadsLib.getProductLineId());
            if(CollectionUtils.isNotEmpty(leadsConfigs)&&MapUtils.isNotEmpty(customerFieldValMap)){
                for(LeadsConfig leadsConfig : leadsConfigs){
                    if(customerFieldValMap.containsKey(leadsConfig.getFieldName())&&StringUtils.isNotBlank(customerFieldValMap.get(leadsConfig.getFieldName()))){
                        String groupName = leadsConfig.getName();
                        String tagName = customerFieldValMap.get(leadsConfig.getFieldName());
                        // Type 5 configs hold comma-separated values, each becoming its own tag.
                        // For example, value "A,B" under a config named Level resolves two tag
                        // ids, A and B in group Level; any other type uses the whole value as one
                        // tag name.
                        if(leadsConfig.getType() == 5 ){
                            String [] tagNames = tagName.split(",");
                            for(String tn : tagNames){
                                String tagId = scrmTagService.getTagIdByNames(bizId,groupName,tn);
                                autoCreateTagIds.add(tagId);
                            }
                        }else {
                            String tagId = scrmTagService.getTagIdByNames(bizId,groupName,tagName);
                            autoCreateTagIds.add(tagId);
                        }
                    }
                }
            }
        }
        // Auto tags are added under the MOD_TAG follow type and then marked on the wework side for
        // the lead's corp.
        if(CollectionUtils.isNotEmpty(autoCreateTagIds)){
            leadsTagService.addTags(leadsLib.getId(), autoCreateTagIds, null, CustomerFollowType.MOD_TAG.getValue());
            // 同步到企微
            leadsTagService.markWeworkTag(bizId,leadsLib.getCorpId(), leadsLib, autoCreateTagIds);

        }

        // The lead is written once, after its market user and reflective extension fields have
        // been set on it.
        leadsLibMapper.updateById(leadsLib);
        // The CustomerLib row is found through the lead's customer id and receives the same
        // request copy and area id.
        CustomerLib customerLib = customerLibMapper.selectById(leadsLib.getCustomerId());
        BeanUtils.copyProperties(leadsBaseInfo, customerLib);
        customerLib.setAreaId(leadsBaseInfo.getArea() != null ? leadsBaseInfo.getArea().getId() : null);
        customerLibMapper.updateById(customerLib);

        // A failure to save the extension is only logged, and the method goes on to update the raw
        // leads and the trend.
        try {
            if(modExtendFields){
                leadsBusinessExtensionService.saveLeadsExtension(leadsLib);
            }
        }catch (Exception e){
            log.error("save leads extension error: ", e);
        }

        // Every raw lead of the same customer receives the request fields and area id, keeping
        // them in step with the lead.
        List<RawLeadsLib> rawLeadsLibs = rawLeadsLibMapper
            .selectList(new QueryWrapper<RawLeadsLib>().eq("customer_id", leadsLib.getCustomerId()));
        for (RawLeadsLib leads : rawLeadsLibs) {
            BeanUtils.copyProperties(leadsBaseInfo, leads);
            leads.setAreaId(leadsBaseInfo.getArea() != null ? leadsBaseInfo.getArea().getId() : null);
            rawLeadsLibMapper.updateById(leads);
        }

        // The trend is written only when compare or the extension loop found at least one
        // difference.
        if (CollectionUtils.isNotEmpty(change)) {
            customerTrendService.customerUpdate(leadsLib.getBizId(), leadsLib.getId(), LoginUtils.getCurrentUserId(),
                change);
        }
    }

    /**
     * Builds the table header of the business info panel. It parses the column list for
     * LeadsBusinessInfo and drops disabled system and extension fields. It then overlays names,
     * types, details and order from the enabled configs, and sorts by seq.
     */
    @Override
    public List<THeadCelDto> businessHeader(CustomerNumReq params) {
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("get customer business header, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(params != null, "params is null");
        String customerNum = params.getCustomerNum();
        Preconditions.checkArgument(StringUtils.isNotBlank(customerNum), "customer num is null!");
        String productLineNum = productLineService.validateProductLineNum(bizId, params.getProductLineNum());
        LeadsLib leadsLib = getLeadsLib(bizId, customerNum, productLineNum);
        // No lead for the customer means no columns.
        if(leadsLib == null) {
            return Lists.newArrayList();
        }
        // Extension field configs are per product line; system field configs are per biz only.
        Long productLineId = leadsLib.getProductLineId();
        List<THeadCelDto> tHeadCelList = ApiModelParser.parse(LeadsBusinessInfo.class);
        List<LeadsConfBaseDto> unEnableSysList = leadsConfService.listUnEnableSys(bizId);
        List<LeadsConfBaseDto> unEnableExtendList = leadsConfService.listUnEnableExtend(bizId, productLineId);

        tHeadCelList = dropUnEnableField(tHeadCelList, unEnableSysList, unEnableExtendList);

        List<LeadsConfBaseDto> enableExtendList = leadsConfService.listEnableBu(bizId, productLineId);

        // The return value is not kept. The mapping step sets name, details, type and seq on the
        // shared THeadCelDto objects in place, so extension columns are already labelled when the
        // system pass runs.
        fillAndFilter(tHeadCelList, enableExtendList);

        List<LeadsConfBaseDto> enableSysList = leadsConfService.listEnableSys(bizId);

        // This second pass fills system columns, and its filter drops every column whose name is
        // still "extend_field" after both overlays.
        List<THeadCelDto> result = fillAndFilter(tHeadCelList, enableSysList);
        // Sorting by seq requires every remaining column to carry a non-null seq.
        result.sort(Comparator.comparingInt(THeadCelDto::getSeq));

        return result;
    }


    /**
     * Assembles the business info panel for a customer: lead fields, tags, stage, channel, product
     * line, bound users or department, creator, market user, area and associated contacts. The
     * lead-dependent parts are skipped when no lead is found, while tags, stage, channel and
     * contacts are still filled.
     */
    @Override
    public LeadsBusinessInfo businessInfo(CustomerNumReq params) {
        Long userId = LoginUtils.getCurrentUserId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("get customer business info, params={}, operatorId={}", params, userId);
        Preconditions.checkArgument(params != null, "params is null");
        String customerNum = params.getCustomerNum();
        String source = params.getSource();
        Preconditions.checkArgument(StringUtils.isNotBlank(customerNum), "customer num is null!");
        String productLineNum = null;
        LeadsLib leadsLib = null;
        // From the crm source, the lead is looked up directly by customer num and validated
        // product line. From any other source, productLineNum stays null, and the lead is searched
        // only through the lead customer nums linked to this num.
        if("crm".equals(source)){
            productLineNum = productLineService.validateProductLineNum(bizId, params.getProductLineNum());
            leadsLib = leadsLibMapper.getByCustomerNum(bizId, customerNum, productLineNum);
        }else {
            BizSimpleDto bizSimpleDto = scrmBizService.getById(bizId);
            // The linked nums are searched only when isOpenCrm is 1; any other value leaves
            // leadsLib null.
            if(1 == bizSimpleDto.getIsOpenCrm()){
                List<String> leadsCustomerNums = customerNumService.getLeadsCustomerNum(bizId, customerNum);
                log.info("get customer business info, leadsCustomerNums={}",leadsCustomerNums);
                // The first linked num that has a lead wins.
                for(String leadsCustomerNum : leadsCustomerNums){
                    leadsLib = leadsLibMapper.getByCustomerNum(bizId, leadsCustomerNum, productLineNum);
                    if(leadsLib != null){
                        break;
                    }
                }
            }
        }

        LeadsBusinessInfo businessInfo = LeadsBusinessInfo.builder().build();
        if(leadsLib!=null){
            // Lead properties are copied first, so the explicit setters below override any
            // same-named values.
            BeanUtils.copyProperties(leadsLib, businessInfo);
        }
        // Tags are queried by customer num, product line, source and wework user, so they are
        // filled even when no lead was found.
        businessInfo.setTags(leadsTagService.queryCustomerCenterTags(bizId, customerNum, productLineNum, source, params.getWeworkUserId()));
        //阶段信息
        CustomerStageInfoResp customerStageInfoResp = customerInfoService.queryCustomerStage(bizId, customerNum);
        businessInfo.setStage(customerStageInfoResp);
        // The stage dto is looked up only when the customer center returned stage info for this
        // customer.
        if(customerStageInfoResp != null){
            StageDto stageDto = scrmStageService.getById(bizId, customerStageInfoResp.getStageId());
            businessInfo.setStageDto(stageDto);
        }
        CustomerDetailResp customerDetailResp = ccCustomerDetailService.queryCustomerDetail(bizId, customerNum);
        Set<String> mobiles = Sets.newHashSet();
        if (customerDetailResp != null) {
            ChannelDto channel = scrmChannelService.getByNum(bizId, customerDetailResp.getChannelId());
            if (!ObjectUtils.isEmpty(channel)) {
                businessInfo.setChannel(new StrIdAndNameDto(channel.getNum(), channel.getName()));
            }
            // Both detail mobiles go into a set with null removed; the set feeds the contact
            // association query at the end.
            mobiles = Sets.newHashSet(customerDetailResp.getMobile1(), customerDetailResp.getMobile2());
            mobiles.remove(null);
        }
        if(leadsLib != null){
            if(StringUtils.isNotBlank(leadsLib.getProductLineNum())){
                ProductLine productLine = productLineService.getByNum(leadsLib.getProductLineNum());
                if(productLine != null){
                    businessInfo.setProductLine(new StrIdAndNameDto(productLine.getNum(), productLine.getName()));
                }
            }
            // Creator, market user and bound user ids are resolved together in one user lookup.
            List<Long> userIds = Lists.newArrayList(leadsLib.getCreateBy(), leadsLib.getMarketUserId());

                SetBindingReq setBindingReq = new SetBindingReq();
                setBindingReq.setBizId(bizId);
                setBindingReq.setCustomerNum(customerNum);
                setBindingReq.setProductLineId(leadsLib.getProductLineNum());
                // The customer-center bindings in bindingInfoMap1 are only logged. The bound users
                // shown come from the local LeadsBindingInfo rows, keyed by binding user id.
                List<CustomerBindingResp> bindings = ccCustomerBindService.binding(setBindingReq);
                Map<Long, CustomerBindingResp> bindingInfoMap1 = bindings.stream().collect(Collectors.toMap(CustomerBindingResp::getUserId, Function.identity()));
                Map<Long, LeadsBindingInfo> bindingInfoMap = leadsBindingInfoMapper.selectByLeadsId(bizId, leadsLib.getId()).stream().collect(Collectors.toMap(LeadsBindingInfo::getBindingUserId, Function.identity()));
                log.info("get customer business info, bindingInfoMap1={}",bindingInfoMap1);
                log.info("get customer business info, bindingInfoMap={}",bindingInfoMap);
                if (!bindingInfoMap.isEmpty()) {
                   userIds.addAll(bindingInfoMap.keySet());
                }
            Map<Long, UserSimpleInfo> userMap = scrmUserService.getUserInfoByIds(userIds).stream()
                    .collect(Collectors.toMap(UserSimpleInfo::getId, Function.identity()));
            if (!bindingInfoMap.isEmpty()) {
                // StringUtils.join with a single collection argument yields that collection's
                // toString, and the brackets are then stripped. For example, names Ann and Bob
                // give "[Ann, Bob]" and then "Ann, Bob".
                Map<Long, String> bindUserMap = scrmUserService.getNameByIds(bindingInfoMap.keySet());
                businessInfo.setBindUser(StringUtils.join(bindUserMap.values()).replace("[", "")
                        .replace("]", ""));
                businessInfo.setBindingTargetName(businessInfo.getBindUser());
            }
            // A department binding overrides the binding target name with the org name of the
            // first department row.
            List<DeptLib> deptLibList = deptLibMapper.selectByLeadsIds(bizId, Lists.newArrayList(leadsLib.getId()));
            if(CollectionUtils.isNotEmpty(deptLibList)){
                DeptLib deptLib = deptLibList.get(0);
                String deptName = nodeService.getOrgNameById(bizId, deptLib.getDeptId());
                businessInfo.setBindingTargetName(deptName);
            }

            UserSimpleInfo createUser = userMap.get(leadsLib.getCreateBy());
            if (createUser != null) {
                businessInfo.setCreateUser(createUser.getName());
            }
            // The create time is exposed as epoch milliseconds and must be set on the lead.
            businessInfo.setCreateTime(leadsLib.getCreateTime().getTime());
            UserSimpleInfo marketUser = userMap.get(leadsLib.getMarketUserId());
            businessInfo.setMarketUser(
                marketUser != null ? new StrIdAndNameDto(marketUser.getNum(), marketUser.getName()) : null);

            // The customer id shown is the CustomerLib num, not the numeric row id.
            CustomerLib customerLib = customerLibMapper.selectById(leadsLib.getCustomerId());
            if (customerLib != null) {
                businessInfo.setCustomerId(customerLib.getNum());
            }

            if (StringUtils.isNotBlank(leadsLib.getAreaId())) {
                String areaName = areaService.getFullName(leadsLib.getAreaId());
                businessInfo.setArea(new StrIdAndNameDto(leadsLib.getAreaId(), areaName));
            }
        }
        // Contacts are associated through the biz's corp id, the known mobiles, and the main num
        // when the customer center reports one, otherwise the request num.
        BizSimpleDto bizSimpleDto = scrmBizService.getById(bizId);
        String mainNum = customerNumService.getMainNum(bizId,params.getCustomerNum());
        String num = StringUtils.isBlank(mainNum) ? params.getCustomerNum() : mainNum;
        List<ContactAssociateResp> contacts = scrmContactService.queryContactAssociate(bizSimpleDto.getCorpId(),
            num, Lists.newArrayList(mobiles));
        businessInfo.setContacts(contacts);
        return businessInfo;
    }


    // 获取绑定记录列表
    @Override
    public SimpleBindInfo getBindList(CustomerNumReq params) {
        // Collects who holds the lead: bound users with their customer type, bound departments
        // with their nums, and the public, department and abandon pool rows. It also sets the
        // abandon and shuffle flags and picks the binding num to act on. A missing lead yields
        // empty lists with both flags at 0.
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("get bind list, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        String customerNum = params.getCustomerNum();
        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(customerNum), "leads num is null!");
        String productLineNum = productLineService.validateProductLineNum(bizId, params.getProductLineNum());
        LeadsLib leadsLib = getLeadsLib(bizId, customerNum, productLineNum);

        List<SimpleUserBindInfo> bindUserInfos = Lists.newArrayList();
        List<SimpleDeptBindInfo> bindDeptInfos = Lists.newArrayList();

        SimpleBindInfo result = SimpleBindInfo.builder().userBindInfoList(bindUserInfos)
            .deptBindInfoList(bindDeptInfos).build();
        result.setAbandon(0);
        result.setShuffle(0);

        if (leadsLib == null) {
            return result;
        }

        List<LeadsBindingInfo> bindingInfoList = leadsBindingInfoMapper.selectByLeadsId(bizId, leadsLib.getId());
        if (CollectionUtils.isNotEmpty(bindingInfoList)) {
            List<Long> userIds = bindingInfoList.stream().map(LeadsBindingInfo::getBindingUserId)
                .collect(Collectors.toList());
            Map<Long, UserSimpleInfo> userMap = scrmUserService.getUserInfoByIds(userIds).stream()
                .collect(Collectors.toMap(UserSimpleInfo::getId, Function.identity()));
            // Bindings whose user is not returned by the user service are left out of the list.
            bindingInfoList.forEach(bindInfo -> {
                UserSimpleInfo userSimpleInfo = userMap.get(bindInfo.getBindingUserId());
                if (userSimpleInfo != null) {
                    bindUserInfos.add(
                        new SimpleUserBindInfo(bindInfo.getBindingUserId(), userSimpleInfo.getNum(), bindInfo.getCustomerType()));
                }
            });
        }

        List<Long> leadsIds = Collections.singletonList(leadsLib.getId());
        List<DeptLib> deptLibs = deptLibMapper.selectByLeadsIds(bizId, leadsIds);
        if (CollectionUtils.isNotEmpty(deptLibs)) {
            Set<Long> deptIds = deptLibs.stream().map(DeptLib::getDeptId).collect(Collectors.toSet());
            Map<Long, String> numMap = nodeService.getNumByIds(leadsLib.getBizId(), deptIds);
            // Department nums come from the node service; a department with no num gets null.
            deptLibs.forEach(deptLib -> bindDeptInfos.add(new SimpleDeptBindInfo(deptLib.getDeptId(),
                numMap.get(deptLib.getDeptId()))));
        }

        // abandon becomes 1 only when no user or department holds the lead and the lead has an
        // abandon pool row.
        if (CollectionUtils.isEmpty(result.getDeptBindInfoList()) && CollectionUtils.isEmpty(result.getUserBindInfoList())
            && CollectionUtils.isNotEmpty(abandonLibMapper.selectByLeadsIds(bizId, leadsIds))) {
            result.setAbandon(1);
        }
        List<PublicLib> publicLibs = publicLibMapper.selectByLeadsIds(bizId, leadsIds);
        result.setPublicLibs(publicLibs);
        result.setDeptLibs(deptLibs);
        List<AbandonLib> abandonLibs = abandonLibMapper.selectByLeadsIds(bizId, leadsIds);
        result.setAbandonLibs(abandonLibs);
        List<LeadsBindingInfo> bindList = leadsBindingInfoMapper.selectByLeadsId(bizId, leadsLib.getId());
        if (CollectionUtils.isNotEmpty(bindList)) {
            // The binding num prefers the current user's own binding and otherwise takes the first
            // binding returned.
            List<LeadsBindingInfo> myBindList = bindList.stream().filter(
                leadsBindingInfo -> leadsBindingInfo.getBindingUserId().equals(LoginUtils.getCurrentUserId()))
                .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(myBindList)) {
                result.setBindingNum(myBindList.get(0).getNum());
            } else {
                result.setBindingNum(bindList.get(0).getNum());
            }
        }

        List<RawLeadsLib> rawLeadsLibs = rawLeadsLibMapper
            .selectList(new QueryWrapper<RawLeadsLib>().eq("biz_id", bizId).eq("leads_lib_id", leadsLib.getId()));
        if (CollectionUtils.isNotEmpty(rawLeadsLibs)) {
            // Only the first raw lead of this lead decides shuffle, which otherwise stays 0.
            RawLeadsLib rawLeadsLib = rawLeadsLibs.get(0);
            Integer allocType = rawLeadsLib.getAllocType();
            if (allocType == AllocType.CUSTOMER_SERVICE.getValue() || allocType == AllocType.ABANDON.getValue()) {
                // 客服分配与投入到公池
                result.setShuffle(1);
            }
        }
        return result;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void modTags(CustomerNumReq customerNumReq) {
        // Applies a tag edit to a lead in one transaction. It deletes the removed tag ids, inserts
        // the added ones not already present, refreshes the tag count, syncs the add and remove
        // lists through CustomerSyncService, and records a tag trend when rows changed. The
        // product line num is used as given, without validateProductLineNum.
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("modTags, customerNumReq={}", customerNumReq);
        String customerNum = customerNumReq.getCustomerNum();
        Preconditions.checkArgument(StringUtils.isNotBlank(customerNum), "customerNum is null!");
        LeadsLib leadsLib = leadsLibMapper.getByCustomerNum(bizId, customerNum, customerNumReq.getProductLineNum());
        if (leadsLib == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索不存在");
        }
        Long leadsId = leadsLib.getId();

        List<String> tagIds = customerNumReq.getTagIds();
        List<String> rmTagIds = customerNumReq.getRmWeworkTagIds();
        List<String> addTagIds = customerNumReq.getAddWeworkTagIds();
        // The tags held before the edit are read before any delete or insert; they serve both to
        // skip duplicates and as the trend's before list.
        List<String> existTagIds = queryTagIds(leadsId);

        boolean update = false;
        // Removal is scoped to this biz and lead, so the same tag ids on other leads are
        // untouched.
        if (CollectionUtils.isNotEmpty(rmTagIds)) {
            leadsTagMapper.delete(new QueryWrapper<LeadsTag>().eq("biz_id", LoginUtils.getCurrentUserBizId())
                .eq("leads_id", leadsId).in("tag_id", rmTagIds));
            update = true;
        }

        Date now = new Date();
        if (CollectionUtils.isNotEmpty(addTagIds)) {
            // removeAll mutates the request's add list, so the sync call below receives only ids
            // new to the lead. For example, existing [t1, t2] and add [t2, t3] inserts and syncs
            // only t3.
            addTagIds.removeAll(existTagIds);
            List<LeadsTag> tags = Lists.newArrayList();
            addTagIds.forEach(tagId -> {
                // Each tag row gets its own generated num and shares one timestamp for create and
                // update.
                LeadsTag leadsTag = LeadsTag.builder().leadsId(leadsId).num(idGen.getNum())
                    .bizId(LoginUtils.getCurrentUserBizId()).corpId(LoginUtils.getCurrentUserCorpId()).tagId(tagId)
                    .createBy(LoginUtils.getCurrentUserId()).updateBy(LoginUtils.getCurrentUserId()).createTime(now)
                    .updateTime(now).build();
                tags.add(leadsTag);
            });
            leadsTagMapper.insertBatch(tags);

            // Every entry here is the same lead id, one per inserted tag, and updateTagCount runs
            // only if at least one row was built.
            List<Long> leadsIds = tags.stream().map(LeadsTag::getLeadsId).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(leadsIds)){
                leadsExtInfoService.updateTagCount(bizId,leadsIds);
            }
            update = true;

        }

        // The count is refreshed for the lead even when only removals happened.
        if(leadsId != null){
            leadsExtInfoService.updateTagCount(bizId,Lists.newArrayList(leadsId));
        }

        customerSyncService.addTag(LoginUtils.getCurrentUserBizId(), Lists.newArrayList(leadsId), rmTagIds, addTagIds);

        // The trend compares the previous tag ids with the request's full tagIds list, not with
        // the add or remove lists.
        if (update) {
            customerTrendService.tagUpdate(LoginUtils.getCurrentUserBizId(), leadsId, LoginUtils.getCurrentUserId(),
                existTagIds, tagIds, null, CustomerFollowType.MOD_TAG.getValue());
        }
    }

    /**
     * Returns the tag ids currently stored for one lead in the current biz, or an empty list when
     * there are none.
     */
    private List<String> queryTagIds(Long leadsId) {
        Preconditions.checkArgument(leadsId != null, "leadsId is null!");
        List<LeadsTag> tagList = leadsTagMapper.getByLeasIds(LoginUtils.getCurrentUserBizId(),
            Collections.singleton(leadsId));
        if (CollectionUtils.isEmpty(tagList)) {
            return Lists.newArrayList();
        }

        return tagList.stream().map(LeadsTag::getTagId).collect(Collectors.toList());
    }


    /**
     * 写跟进记录
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void follow(FollowReqDto followReqDto){
        // Saves a follow-up in one transaction. It applies the market user and extension fields
        // from businessInfo, marks the lead followed, changes the stage through modStage and saves
        // tags. It then inserts a LeadsFollowRecord, syncs it to the customer center and schedules
        // an appointment follow. Both customer num and follow content are required.
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("follow, followReqDto={}", followReqDto);
        String customerNum = followReqDto.getCustomerNum();
        String followContent = followReqDto.getFollowContent();
        Preconditions.checkArgument(StringUtils.isNotBlank(customerNum), "customerNum is null!");
        Preconditions.checkArgument(StringUtils.isNotBlank(followContent), "followContent is null!");
        String productLineNum = productLineService.validateProductLineNum(bizId, followReqDto.getProductLineNum());
        LeadsLib leadsLib = leadsLibMapper.getByCustomerNum(bizId, customerNum, productLineNum);
        if (leadsLib == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索不存在");
        }

        // Uses the same reflective extension handling as businessMod, but values are set without a
        // change diff, and a failing key is printed and skipped.
        if (MapUtils.isNotEmpty(followReqDto.getBusinessInfo())) {
            for (String key : followReqDto.getBusinessInfo().keySet()) {
                if (key.equals(LeadsFieldSysEnum.MARKET_USER_ID.getFieldName())) {
                    leadsLib.setMarketUserId(scrmUserService.getIdByNum((String) followReqDto.getBusinessInfo().get(key)));
                    continue;
                }
                if (LeadsConfExtend.extendFields.contains(key)) {
                    try {
                        Field field = LeadsLib.class.getDeclaredField(key);
                        field.setAccessible(true);
                        field.set(leadsLib, followReqDto.getBusinessInfo().get(key));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // isFollowed is set to 1 and written before modStage runs, and modStage loads its own copy
        // of the lead by customer num.
        leadsLib.setIsFollowed(NumberUtils.INTEGER_ONE);
        leadsLibMapper.updateById(leadsLib);

        // The current user's binding for this lead, if any; MyBatis-Plus selectOne fails if more
        // than one row matches biz, lead and user.
        LeadsBindingInfo bindInfo = leadsBindingInfoMapper.selectOne(Wrappers.<LeadsBindingInfo>query()
            .eq("biz_id", LoginUtils.getCurrentUserBizId())
            .eq("leads_id", leadsLib.getId())
            .eq("binding_user_id", LoginUtils.getCurrentUserId())
        );

        LeadsFollowRecord leadsFollowRecord = new LeadsFollowRecord();
        leadsFollowRecord.setNum(idGen.getNum());
        leadsFollowRecord.setLeadsId(leadsLib.getId());
        // The before-stage comes from the user's binding when bound, otherwise from the lead, and
        // is read before modStage changes either one.
        if (bindInfo != null) {
            leadsFollowRecord.setBeforeStageId(bindInfo.getStageId());
        } else {
            leadsFollowRecord.setBeforeStageId(leadsLib.getStageId());
        }

        Long stageId = followReqDto.getStageId();
        leadsFollowRecord.setAfterStageId(stageId);
        leadsFollowRecord.setFollowContent(followContent);
        Long appointmentTime = followReqDto.getAppointmentTime();

        // The appointment time arrives as epoch milliseconds and stays null when absent.
        if(appointmentTime != null){
            leadsFollowRecord.setAppointmentTime(new Date(appointmentTime.longValue()));
        }
        leadsFollowRecord.setTrackType(followReqDto.getFollowType());
        leadsFollowRecord.setAttachName(followReqDto.getAttachName());
        leadsFollowRecord.setAttachUrl(followReqDto.getAttachUrl());
        leadsFollowRecord.setCallRecordId(followReqDto.getCallRecordNum());
        leadsFollowRecord.setVideoUrl(followReqDto.getVideoUrl());
        leadsFollowRecord.setVideoDuration(followReqDto.getVideoDuration());
        leadsFollowRecord.setCreateBy(LoginUtils.getCurrentUserId());
        leadsFollowRecord.setUpdateBy(LoginUtils.getCurrentUserId());
        leadsFollowRecord.setCreateTime(new Date());
        leadsFollowRecord.setUpdateTime(new Date());
        leadsFollowRecord.setBizId(LoginUtils.getCurrentUserBizId());
        leadsFollowRecord.setCorpId(LoginUtils.getCurrentUserCorpId());

        // The same JsonContentDto is handed to modStage, which passes it on to the stage trend,
        // and then to saveTags, both under the USER_FOLLOW type.
        JsonContentDto jsonContentDto = new JsonContentDto();
        modStage(customerNum, productLineNum, stageId, followReqDto.getRemark(), jsonContentDto, CustomerFollowType.USER_FOLLOW.getValue(),followReqDto.getFinalStageId(),followReqDto.getStageReason());

        leadsTagService.saveTags(leadsLib.getId(), followReqDto.getTagIds(),jsonContentDto, CustomerFollowType.USER_FOLLOW.getValue());
        // The follow record is inserted after the stage and tag changes and is then passed to
        // syncFollow.
        leadsFollowRecordMapper.insert(leadsFollowRecord);
        customerSyncService.syncFollow(LoginUtils.getCurrentUserBizId(), leadsFollowRecord);
        // 如果跟进有预约时间，则添加预约跟进
        followService.addFollowAppointment(appointmentTime, leadsLib, bindInfo, leadsFollowRecord);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void modStage(String customerNum, String productLineNum, Long stageId, String remark, JsonContentDto jsonContentDto, Integer customerFollowType,Long finalStageId,String stageReason){
        // Changes the stage of a lead for the current user. Without a binding, the lead's stage
        // and remark change directly. With a binding, the binding's stage always changes, and the
        // lead's stage follows when stageUpdateMode is 1, when this is the lead's only binding, or
        // when the new stage's index is at least the lead's current one.
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("modStage, customerNum={},productLineNum={}", customerNum, productLineNum);
        Preconditions.checkArgument(StringUtils.isNotBlank(customerNum), "customerNum is null!");
        Preconditions.checkArgument(stageId != null, "stageId is null!");
        // The validated product line num replaces the argument for the lookup.
        productLineNum = productLineService.validateProductLineNum(bizId, productLineNum);
        LeadsLib leadsLib = leadsLibMapper.getByCustomerNum(bizId, customerNum, productLineNum);
        if(leadsLib == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索不存在");
        }

        LeadsBindingInfo bindInfo = leadsBindingInfoMapper.selectOne(Wrappers.<LeadsBindingInfo>query()
            .eq("biz_id", LoginUtils.getCurrentUserBizId())
            .eq("leads_id", leadsLib.getId())
            .eq("binding_user_id", LoginUtils.getCurrentUserId())
        );
        Long leadsBeaforeStage = leadsLib.getStageId();
        String beforeRemark = leadsLib.getRemark();
        // 改阶段前的线索，轨迹按改前、改后记录
        LeadsLib beforeLeads = new LeadsLib();
        // The copy keeps the pre-change lead for the trend record, because leadsLib itself is
        // changed in memory below.
        BeanUtils.copyProperties(leadsLib, beforeLeads);
        if (bindInfo == null) { //解绑或被放到公池或部门
            leadsLib.setStageId(stageId);
            leadsLib.setRemark(remark);
            leadsStageService.updateStage(bizId, Lists.newArrayList(leadsLib.getId()), stageId, remark,finalStageId,stageReason);
        } else {
            bindInfo.setStageId(stageId);
            bindInfo.setRemark(remark);
            bindInfo.setUpdateTime(new Date());
            leadsBindingInfoMapper.updateStageId(LoginUtils.getCurrentUserBizId(), Lists.newArrayList(bindInfo.getId()), stageId, remark, LoginUtils.getCurrentUserId(), new Date());
            // Counts all bindings of the lead across users, including the current one.
            int count = leadsBindingInfoMapper.selectList(new QueryWrapper<LeadsBindingInfo>().eq("biz_id", leadsLib.getBizId())
                .eq("leads_id", leadsLib.getId())).size();
            int mode = stageUpdateMode(leadsLib.getBizId());
            if (mode == 1 || count == 1) { //为1则跟进之后阶段一定更新,只有一个员工绑定，也一定更新
                leadsLib.setStageId(stageId);
                leadsLib.setRemark(remark);
                leadsStageService.updateStage(bizId, Lists.newArrayList(leadsLib.getId()), stageId, remark,finalStageId,stageReason);
            } else {
                // Stage position by stage id, where a stage missing from the index counts as -1.
                // For example, a lead at index 3 and a new stage at index 2 leaves the lead
                // unchanged so only the binding moves, while a new index of 3 or 4 moves the lead
                // as well.
                Map<Long, Integer> indexMap = scrmStageService.getStageIndex(LoginUtils.getCurrentUserBizId());
                Integer leadsOrder = indexMap.getOrDefault(leadsLib.getStageId(), -1);
                Integer currentOrder = indexMap.getOrDefault(stageId, -1);
                if (currentOrder >= leadsOrder) {
                    leadsLib.setStageId(stageId);
                    leadsLib.setRemark(remark);
                    leadsStageService.updateStage(bizId, Lists.newArrayList(leadsLib.getId()), stageId, remark,finalStageId,stageReason);
                }
            }
        }

        // The comparison is with the stage read before the update, so setting the current stage
        // again writes no trend and leaves stage remain days alone.
        if(!leadsBeaforeStage.equals(leadsLib.getStageId())){
            customerTrendService.stageUpdate(leadsLib.getBizId(), beforeLeads, LoginUtils.getCurrentUserId(), leadsLib.getStageId(), leadsLib.getRemark(), jsonContentDto, customerFollowType);
            leadsBindingInfoMapper.updateFollowStageRemainDays(leadsLib.getBizId(),leadsLib.getId(), LoginUtils.getCurrentUserId());
        }
        // Follow rate remain days are refreshed for every bound user's follow-up, whether or not
        // the lead's stage moved.
        if (bindInfo != null){
            leadsBindingInfoMapper.updateFollowRateRemainDays(leadsLib.getBizId(),leadsLib.getId(), LoginUtils.getCurrentUserId());
        }

    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public String modContactMobile(CustomerNumReq modMobileReq) {
        // Edits a customer's name, gender, area and up to two mobiles. The change reaches every
        // lead of the customer, the CustomerLib row and the customer center, after checking that
        // no other customer uses either mobile and, when the name rule is on, the name. Returns
        // the customer num that the customer center maps to the new mobile1.
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = currentUser.getBizId();
        String corpId = currentUser.getCorpId();
        Integer gender = modMobileReq.getGender();
        String name = modMobileReq.getName();
        String areaId = modMobileReq.getArea();

        log.info("modContactMobile modMobileReq: {}", modMobileReq);

        // mobile1 is required; mobile2 may be blank.
        Preconditions.checkArgument(StringUtils.isNotBlank(modMobileReq.getMobile1()), "mobile1 is null!");
        String productLineNum = productLineService.validateProductLineNum(bizId, modMobileReq.getProductLineNum());
        Long productLineId = productLineService.getProductLineId(productLineNum);
        LeadsLib leadsLib = leadsLibMapper.getByCustomerNum(bizId, modMobileReq.getCustomerNum(), productLineNum);
        if (leadsLib == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索未找到");
        }

        List<String> existMobiles = Lists.newArrayList();
        CustomerDetailResp customerDetailResp = null;
        // existMobiles is filled only when a main num is given, so the swap branch below can be
        // taken only then. customerDetailResp is kept for the channel and old mobiles in the Kafka
        // message.
        if(StringUtils.isNotBlank(modMobileReq.getMainNum())){
            customerDetailResp = customerInfoService.queryCustomerDetail(bizId,modMobileReq.getMainNum());
            if(StringUtils.isNotBlank(customerDetailResp.getMobile1())){
                existMobiles.add(customerDetailResp.getMobile1());
            }
            if(StringUtils.isNotBlank(customerDetailResp.getMobile2())){
                existMobiles.add(customerDetailResp.getMobile2());
            }
        }else {
            customerDetailResp = customerInfoService.queryCustomerDetail(bizId,modMobileReq.getCustomerNum());
        }
        List<String> paramMobiles = Lists.newArrayList();
        if(StringUtils.isNotBlank(modMobileReq.getMobile1())){
            paramMobiles.add(modMobileReq.getMobile1());
        }
        if(StringUtils.isNotBlank(modMobileReq.getMobile2())){
            paramMobiles.add(modMobileReq.getMobile2());
        }
        List<String> reMobiles = Lists.newArrayList();
        // validMobile returns true when another customer of the biz holds the mobile, so all
        // conflicting mobiles are gathered and reported together in one error.
        if(validMobile(leadsLib.getBizId(),modMobileReq.getMobile1(),leadsLib.getCustomerId())){
            reMobiles.add(modMobileReq.getMobile1());
        }
        if(validMobile(leadsLib.getBizId(),modMobileReq.getMobile2(),leadsLib.getCustomerId())){
            reMobiles.add(modMobileReq.getMobile2());
        }
        if(CollectionUtils.isNotEmpty(reMobiles)){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                "手机号\""+ StringUtils.join(reMobiles,",") + "\"已存在");
        }
        // Name uniqueness is checked only when the biz turns on no-repeat for the name field, and
        // only against leads of other customers in the same product line.
        boolean openNameNoRepeat = sysConfigService.openNoRepeat(bizId, LeadsFieldSysEnum.NAME.getFieldName());
        if(openNameNoRepeat && validName(leadsLib.getBizId(), name, leadsLib.getCustomerId(), productLineNum)){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "客户名称\""+name+"\"已存在");
        }
        List<FieldUpdateInfo> list = Lists.newArrayList();
        isUpdated(LeadsFieldSysEnum.NAME, leadsLib.getName(), modMobileReq.getName(), list);
        // The before string lists up to five stored mobiles and the after string only the two
        // requested ones, both comma-joined in order, so a reorder also counts as a change.
        String beforeMobile = getMobileStr(
            leadsLib.getMobile(),
            leadsLib.getMobile1(),
            leadsLib.getMobile2(),
            leadsLib.getMobile3(),
            leadsLib.getMobile4());
        log.info("modContactMobile beforeMobile: {}",beforeMobile);
        String afterMobile = getMobileStr(modMobileReq.getMobile1(), modMobileReq.getMobile2(), null, null, null);
        log.info("modContactMobile afterMobile: {}",afterMobile);
        isUpdated(LeadsFieldSysEnum.MOBILE, beforeMobile, afterMobile, list);
        String beforeGender = getGenderStr(leadsLib.getGender());
        String afterGender = getGenderStr(modMobileReq.getGender());
        isUpdated(LeadsFieldSysEnum.GENDER, beforeGender, afterGender, list);
        // Areas are compared by full name, so two ids with the same full name count as equal.
        String beforeArea = areaService.getFullName(leadsLib.getAreaId());
        String afterArea = areaService.getFullName(areaId);
        isUpdated(LeadsFieldSysEnum.AREA_ID, beforeArea, afterArea, list);

        log.info("modContactMobile list: {}",list);

        /**
         * 发生了手机号交换
         */
        if(existMobiles.size()==2
            && paramMobiles.size()==2
            && existMobiles.containsAll(paramMobiles)
            && CollectionUtils.isNotEmpty(list)
            && StringUtils.isBlank(modMobileReq.getPartMobile())){
            //修改两次
            String customerNum = null;
            // Swap case: the main customer's two mobiles equal the two requested ones in some
            // order, something changed, and no partMobile is set yet. The loop finds which
            // existing mobile maps to this customer num and calls this method again with that
            // mobile as mobile1 and the other as mobile2 and partMobile. For example, existing [A,
            // B] with A mapping here sends mobile1 A, mobile2 B and partMobile B.
            for(int i=0;i<existMobiles.size();i++){
                String existMobile = existMobiles.get(i);
                CustomerNumReq customerNumReq = new CustomerNumReq();
                String num = customerNumService.getCustomerNumByMobile(bizId,existMobile);
                if(num.equals(modMobileReq.getCustomerNum())){
                    customerNumReq.setCustomerNum(num);
                    customerNumReq.setGender(modMobileReq.getGender());
                    customerNumReq.setName(modMobileReq.getName());
                    customerNumReq.setMobile1(existMobile);
                    String partMobile = null;
                    if(i==0){
                        partMobile = existMobiles.get(1);
                    }else if(i==1){
                        partMobile = existMobiles.get(0);
                    }else {
                        break;
                    }
                    customerNumReq.setMobile2(partMobile);
                    customerNumReq.setPartMobile(partMobile);
                    customerNumReq.setArea(modMobileReq.getArea());
                    customerNumReq.setProductLineNum(modMobileReq.getProductLineNum());
                    customerNumReq.setTagIds(modMobileReq.getTagIds());
                    customerNumReq.setAddWeworkTagIds(modMobileReq.getAddWeworkTagIds());
                    customerNumReq.setRmWeworkTagIds(modMobileReq.getRmWeworkTagIds());
                    customerNumReq.setSource(modMobileReq.getSource());
                    customerNumReq.setWeworkUserId(modMobileReq.getWeworkUserId());
                    // The nested request has partMobile set and no mainNum, so it cannot enter
                    // this branch again. The last matching call's result is returned, or null when
                    // no existing mobile maps to this customer num.
                    customerNum = this.modContactMobile(customerNumReq);
                 }
            }
            return customerNum;
        }
        // Every lead of the customer, across product lines, gets the new contact data; the lead's
        // mobile field takes mobile1, and its mobile1 field takes mobile2.
        List<LeadsLib> leadsLibList = leadsLibMapper.selectList(new QueryWrapper<LeadsLib>().eq("customer_id", leadsLib.getCustomerId()));
        for(LeadsLib leads : leadsLibList){
            leads.setName(name);
            leads.setGender(gender);
            leads.setMobile(modMobileReq.getMobile1());
            leads.setMobile1(modMobileReq.getMobile2());
            leads.setAreaId(areaId);
            leadsLibMapper.updateById(leads);
        }
        // Mobiles the customer center does not know yet are collected before modCustomerMobiles
        // writes them, so only those get an ADD_MOBILE event afterwards.
        List<String> mobiles = Lists.newArrayList();
        if(StringUtils.isNotBlank(modMobileReq.getMobile1())){
            boolean isExist = customerNumService.mobileIsExist(bizId,modMobileReq.getMobile1());
         if(!isExist){
             mobiles.add(modMobileReq.getMobile1());
         }
        }
        if(StringUtils.isNotBlank(modMobileReq.getMobile2())){
            boolean isExist = customerNumService.mobileIsExist(bizId,modMobileReq.getMobile2());
            if(!isExist){
                mobiles.add(modMobileReq.getMobile2());
            }
        }
        ModMobileReq mobileReq = new ModMobileReq();
        mobileReq.setBizId(bizId);
        mobileReq.setMobile1(modMobileReq.getMobile1());
        // partMobile, when set, is sent as mobile2 in place of the request's mobile2.
        mobileReq.setMobile2(StringUtils.isNotBlank(modMobileReq.getPartMobile())?modMobileReq.getPartMobile():modMobileReq.getMobile2());
        mobileReq.setName(modMobileReq.getName());
        mobileReq.setGender(modMobileReq.getGender());
        mobileReq.setCustomerNum(modMobileReq.getCustomerNum());
        mobileReq.setArea(areaId);
        mobileReq.setModuleType(ModuleType.REMARK_MOBILE.getCode());
        ccCustomerInfoService.modCustomerMobiles(mobileReq);
        CustomerLib customerLib = customerLibMapper.selectById(leadsLib.getCustomerId());
        customerLib.setName(name);
        customerLib.setGender(gender);
        customerLib.setMobile(modMobileReq.getMobile1());
        customerLib.setMobile1(modMobileReq.getMobile2());
        customerLib.setAreaId(areaId);
        // The customer num is read after the customer center update, so it reflects the mobile1
        // just written; it is also the method's return value.
        String customerNumByMobile = customerNumService.getCustomerNumByMobile(bizId, modMobileReq.getMobile1());
        customerLib.setCustomerNum(customerNumByMobile);
        customerLibMapper.updateById(customerLib);
        log.info("modContactMobile add event mobiles:{}",mobiles);
        if(CollectionUtils.isNotEmpty(mobiles)){
            // Each new mobile produces an ADD_MOBILE event under its own customer num, with source
            // crm and the REMARK_MOBILE module.
            for(String mobile : mobiles){
                String customerNum = customerNumService.getCustomerNumByMobile(bizId,mobile);
                CustomerEventReq req = new CustomerEventReq();
                req.setBizId(bizId);
                req.setCustomerNum(customerNum);
                req.setSource("crm");
                req.setEventType(EventType.ADD_MOBILE.getCode());
                EventData eventData = new EventData();
                EventModule eventModule = new EventModule();
                eventModule.setType(ModuleType.REMARK_MOBILE.getCode());
                eventData.setMobile(mobile);
                eventData.setName(name);
                eventData.setNewMobile(true);
                eventData.setModule(eventModule);
                req.setEventData(eventData);
                req.setEventTime(new Date());
                log.info("modContactMobile add event req:{}",req);
                ccCustomerEventService.add(req);
            }
        }
        if (CollectionUtils.isNotEmpty(list)) {
            customerTrendService.customerUpdate(leadsLib.getBizId(), leadsLib.getId(), LoginUtils.getCurrentUserId(),
                list);
        }
        // When no lead exists for mobile1 in this corp and product line, one is added through
        // CrmLeadsService. If a lead comes back, an associate task is submitted for its customer.
        if(StringUtils.isNotBlank(modMobileReq.getMobile1())){
            CrmLeadsInfoReq crmLeadsInfoReq = new CrmLeadsInfoReq();
            crmLeadsInfoReq.setMobile(modMobileReq.getMobile1());
            crmLeadsInfoReq.setCorpId(corpId);
            crmLeadsInfoReq.setProductLineId(productLineId);
            boolean exists = crmLeadsService.exists(crmLeadsInfoReq);
            if(!exists){
                CrmLeadsReq crmLeadsReq = new CrmLeadsReq();
                crmLeadsReq.setCorpId(corpId);
                crmLeadsReq.setMobile(modMobileReq.getMobile1());
                crmLeadsReq.setMobile1(modMobileReq.getMobile2());
                CrmLeadsInfoResp crmLeadsInfoResp = crmLeadsService.addLeads(crmLeadsReq);
                if (crmLeadsInfoResp != null) {
                    customerAssociateTask.submitCustomerAssociateTask(crmLeadsInfoResp.getBizId(),
                        crmLeadsInfoResp.getCustomerId());
                }
            }
        }

        // Publishes a base_info_edit_callback message with a generated key. The old mobiles come
        // from the detail read before any update, the new ones from the request, and birthday is
        // set to null.
        CommonKafkaMsg msg = new CommonKafkaMsg();
        msg.setSys("crm");
        msg.setType("base_info_edit_callback");
        msg.setBizId(bizId);
        msg.setCorpId(corpId);
        msg.setKey(idGen.getNum());
        ChannelDto channel = scrmChannelService.getByNum(bizId,customerDetailResp.getChannelId());
        ModBaseInfoDto modBaseInfoDto = ModBaseInfoDto.builder()
            .contactId(customerDetailResp.getContactId())
            .unionId(customerDetailResp.getUnionId())
            .oldMobile1(customerDetailResp.getMobile1())
            .oldMobile2(customerDetailResp.getMobile2())
            .mobile1(modMobileReq.getMobile1())
            .mobile2(modMobileReq.getMobile2())
            .name(modMobileReq.getName())
            .gender(modMobileReq.getGender())
            .channel(channel==null?"":channel.getName())
            .updateTime(new Date())
            .birthday(null)
            .build();
        msg.setData(JacksonUtil.obj2Str(modBaseInfoDto));

        kafkaTemplate.send(topic, JacksonUtil.obj2Str(msg));

        return customerNumByMobile;
    }

    // 查线索
    private LeadsLib getLeadsLib(Long bizId, String customerNum, String productLineNum) {
        // Looks up the lead by customer num and product line. When none is found, it tries each
        // linked lead customer num in turn and returns the first hit, or null.
        LeadsLib leadsLib = leadsLibMapper.getByCustomerNum(bizId, customerNum, productLineNum);
        if(leadsLib == null){
            List<String> leadsCustomerNums = customerNumService.getLeadsCustomerNum(bizId, customerNum);
            log.info("getLeadsLib, leadsCustomerNums={}",leadsCustomerNums);
            if(CollectionUtils.isEmpty(leadsCustomerNums)){
                return leadsLib;
            }
            for(String leadsCustomerNum : leadsCustomerNums){
                leadsLib = leadsLibMapper.getByCustomerNum(bizId, leadsCustomerNum, productLineNum);
                if(leadsLib != null){
                    break;
                }
            }
        }
        return leadsLib;
    }


    private int stageUpdateMode(Long bizId) {
        // Reads the follow stage mode from the biz's multi-follow config; modStage treats 1 as
        // always moving the lead's stage.
        MultiFollowConf multiFollowConf = sysConfigService.getMultiFollowConf(bizId);
        // 无配置时返回 -1
        if (multiFollowConf != null && multiFollowConf.getFollowStage() != null) {
            return multiFollowConf.getFollowStage();
        }
        return -1;
    }

    /**
     * Maps a customer-center stage to a StageDto by copying name, value, id and type; an empty
     * stage gives null.
     */
    private StageDto toStageDto(CsStage csStage) {
        if(ObjectUtils.isEmpty(csStage)){
            return null;
        }
        StageDto stageDto = new StageDto();
        stageDto.setStageName(csStage.getStageName());
        stageDto.setStageValue(csStage.getStageValue());
        stageDto.setId(csStage.getStageId());
        stageDto.setType(csStage.getType());
        return stageDto;
    }

    // 过滤掉禁用的系统字段和扩展字段
    private List<THeadCelDto> dropUnEnableField(List<THeadCelDto> tHeadCelList,List<LeadsConfBaseDto> unEnableSysList,
        List<LeadsConfBaseDto> unEnableExtendList){

        // A column is dropped when a disabled extension config has the same field name, or when a
        // disabled system config names it or lists it among its related fields. Disabling one
        // system field can therefore hide several columns.
        return tHeadCelList.stream().filter(tHeadCelDto -> {
            if (CollectionUtils.isNotEmpty(unEnableExtendList)) {
                for (LeadsConfBaseDto base : unEnableExtendList) {
                    if (tHeadCelDto.getFieldName().equals(base.getFieldName())) {
                        return false;
                    }
                }
            }
            for(LeadsConfBaseDto base : unEnableSysList){
                if (base.getFieldName().equals(tHeadCelDto.getFieldName())
                    || LeadsFieldSysEnum.getByFieldName(base.getFieldName()).getRelateFields().contains((tHeadCelDto.getFieldName()))) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());

    }

    /**
     * 填充name、type、details和seq，并且去除扩展字段标识
     */
    private List<THeadCelDto> fillAndFilter(List<THeadCelDto> tHeadCelList,List<LeadsConfBaseDto> enableExtendList){
        // Matching uses the equals method below, so snake-case and camel-case names match and
        // area_id matches area. The first matching config wins, and columns with no match keep
        // their parsed values.
        tHeadCelList = tHeadCelList.stream().map(tHeadCelDto -> {
            for (LeadsConfBaseDto base : enableExtendList) {
                if (!equals(base.getFieldName(), tHeadCelDto.getFieldName())) {
                    continue;
                }
                tHeadCelDto.setName(base.getName());
                tHeadCelDto.setDetails(base.getDetails());
                tHeadCelDto.setType(base.getType());
                tHeadCelDto.setSeq(base.getSeq());
                break;
            }
            return tHeadCelDto;
        }).collect(Collectors.toList());
        return tHeadCelList.stream().filter(tHeadCelDto -> !tHeadCelDto.getName().equals("extend_field"))
            .collect(Collectors.toList());
    }

    /**
     * Field names match after underscore-to-camel conversion; for example, "market_user_id" and
     * "marketUserId" both end as "marketUserId". area_id and area are special-cased as equal
     * because "areaId" and "area" would otherwise differ.
     */
    boolean equals(String fieldName1, String fieldName2) {
        if(("area_id".equals(fieldName1)&&"area".equals(fieldName2)) || ("area".equals(fieldName1)&&"area_id".equals(fieldName2))){
            return true;
        }
        fieldName1 = lineToHump(fieldName1);
        fieldName2 = lineToHump(fieldName2);
        // fieldName1 must be non-null here, since lineToHump returns a null input unchanged.
        return fieldName1.equals(fieldName2);
    }

    /**
     * Converts snake case to camel case. A name containing an underscore is lower-cased in the
     * English locale, and each underscore with the character after it becomes that character
     * upper-cased; for example, "AREA_ID" becomes "areaId". Blank names and names without an
     * underscore are returned unchanged, keeping their case.
     */
    String lineToHump(String str) {
        if (StringUtils.isBlank(str)) {
            return str;
        }
        if (!str.contains("_")) {
            return str;
        }
        str = str.toLowerCase(Locale.ENGLISH);
        Matcher matcher = linePattern.matcher(str);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, matcher.group(1).toUpperCase(Locale.ENGLISH));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    // 比较基础信息修改项
    List<FieldUpdateInfo> compare(LeadsBaseInfo baseInfo, LeadsLib leadsLib) {
        // Diffs ten system base fields in a fixed order into a new list, which businessMod then
        // extends with its extension field changes.
        List<FieldUpdateInfo> list = Lists.newArrayList();
        // 线索姓名：线索姓名文本
        isUpdated(LeadsFieldSysEnum.NAME, leadsLib.getName(), baseInfo.getName(), list);
        // 身份证号码：证件号码文本
        isUpdated(LeadsFieldSysEnum.ID_NUM, leadsLib.getIdNum(), baseInfo.getIdNum(), list);
        // 地区：地区选择 * 需要通过 getFullName 计算为地区全称
        String beforeArea = areaService.getFullName(leadsLib.getAreaId());
        String afterArea = areaService.getFullName(baseInfo.getArea().getId());
        isUpdated(LeadsFieldSysEnum.AREA_ID, beforeArea, afterArea, list);
        // QQ：QQ文本
        isUpdated(LeadsFieldSysEnum.QQ, leadsLib.getQq(), baseInfo.getQq(), list);
        // 微信：微信文本
        isUpdated(LeadsFieldSysEnum.WECHAT, leadsLib.getWechat(), baseInfo.getWechat(), list);
        // 邮箱：邮箱文本
        isUpdated(LeadsFieldSysEnum.MAIL, leadsLib.getMail(), baseInfo.getMail(), list);
        // 年龄：年龄文本 *需要通过 getAgeStr 将年龄转为字符串
        String beforeAge = getAgeStr(leadsLib.getAge());
        String afterAge = getAgeStr(baseInfo.getAge());
        isUpdated(LeadsFieldSysEnum.AGE, beforeAge, afterAge, list);
        // 毕业院校：毕业院校文本
        isUpdated(LeadsFieldSysEnum.GRADUATED, leadsLib.getGraduated(), baseInfo.getGraduated(), list);
        // 学历:学历文本
        isUpdated(LeadsFieldSysEnum.EDUCATION, leadsLib.getEducation(), baseInfo.getEducation(), list);
        // 专业:专业文本
        isUpdated(LeadsFieldSysEnum.MAJOR, leadsLib.getMajor(), baseInfo.getMajor(), list);
        return list;
    }

    // 验证手机号唯一性
    boolean validMobile(Long bizId, String mobile, Long customerId) {
        //判断手机号是否有相同的
        if (StringUtils.isNotEmpty(mobile)) {
            // True means a conflict: another customer of the biz already has this mobile. An empty
            // mobile never conflicts.
            int count = customerLibMapper.countByMobileNeqCustomerId(bizId, mobile, customerId);
            if (count > 0) {
                return true;
            }
        }
        return false;
    }

    boolean validName(Long bizId,String name,Long customerId,String productLineNum){
        // True when a lead of another customer in the same product line already has this name; an
        // empty name never conflicts.
        if(StringUtils.isNotEmpty(name)){
            Long productLineId = productLineService.getProductLineId(productLineNum);
            int count = leadsLibMapper.countByNameNeqCustomerId(bizId,name,customerId, productLineId);
            if(count>0){
                return true;
            }
        }
        return false;
    }

    // 比较并设置变化
    boolean isUpdated(LeadsFieldSysEnum field, String before, String after, List<FieldUpdateInfo> save) {
        // Appends a change only when isEquals reports a difference, writing blank sides as "" and
        // labelling the entry with the enum's display name; returns whether an entry was added.
        if (isEquals(before, after)) {
            return false;
        }
        FieldUpdateInfo update = new FieldUpdateInfo();
        update.setName(field.getName());
        update.setBefore(StringUtils.isNotBlank(before) ? before : "");
        update.setAfter(StringUtils.isNotBlank(after) ? after : "");
        save.add(update);
        return true;
    }

    // 获取多手机号字符串
    private static String getMobileStr(String... mobiles) {
        // Joins the non-blank mobiles with commas in argument order; for example, ("138", null,
        // "", "139", null) gives "138,139". When no value is non-blank, the result is null.
        if (mobiles == null || mobiles.length == 0) {
            return null;
        }
        List<String> list = Arrays.stream(mobiles).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(list)){
            return StringUtils.join(list, ",");
        }else {
            return null;
        }
    }

    // 获取性别字符串
    private static String getGenderStr(Integer gender) {
        // Maps codes 0, 1 and 2 to the unknown, male and female labels. Null and any other code
        // give null, which compares equal to a blank value in isEquals.
        if (gender == null) {
            return null;
        }

        switch (gender) {
            case 0:
                return "未知";
            case 1:
                return "男";
            case 2:
                return "女";
            default:
                return null;
        }
    }

    // 获取年龄
    private static String getAgeStr(Integer age) {
        // A null age stays null, so it compares equal to a blank age in isEquals.
        if (age == null) {
            return null;
        }

        return age.toString();
    }

    private boolean isEquals(String s1, String s2) {
        // Blank-insensitive equality: null, "" and whitespace-only strings all count as the same
        // empty value. One blank and one non-blank side differ, and two non-blank strings are
        // compared exactly, so " a" differs from "a".
        if (StringUtils.isAllBlank(s1, s2)) {
            return true;
        }

        if (StringUtils.isAnyBlank(s1, s2)) {
            return false;
        }

        return s1.equals(s2);
    }
}
