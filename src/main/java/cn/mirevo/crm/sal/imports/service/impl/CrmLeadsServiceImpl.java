package cn.mirevo.crm.sal.imports.service.impl;

import cn.mirevo.crm.common.dto.conf.GuideConf;
import cn.mirevo.crm.common.dto.conf.OrderAmountConf;
import cn.mirevo.crm.common.dto.conf.ShuffleRuleMatchResult;
import cn.mirevo.crm.common.dto.transfer.BindingReqDto;
import cn.mirevo.crm.common.dto.transfer.BindingToDeptLibReqDto;
import cn.mirevo.crm.common.dto.transfer.DeptLibBindingReqDto;
import cn.mirevo.crm.common.dto.transfer.TransferReqDto;
import cn.mirevo.crm.common.dto.trend.FieldUpdateInfo;
import cn.mirevo.crm.common.enums.AddQwUserType;
import cn.mirevo.crm.common.enums.AllocTargetCustomerTypeEnum;
import cn.mirevo.crm.common.enums.AllocType;
import cn.mirevo.crm.common.enums.FullAmountCustomerTypeEnum;
import cn.mirevo.crm.common.enums.HandleTypeEnum;
import cn.mirevo.crm.common.enums.LeadsFieldSysEnum;
import cn.mirevo.crm.common.enums.LeadsStatus;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.LibCapacityLimitedEnum;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.enums.RawLeadsAllocRule;
import cn.mirevo.crm.common.enums.RawLeadsProcessSource;
import cn.mirevo.crm.common.enums.RuleType;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.enums.WhereIs;
import cn.mirevo.crm.common.enums.YnEnum;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.ChannelDataReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.req.CrmModMobileReq;
import cn.mirevo.crm.common.service.dto.req.LeadsStatisticsReq;
import cn.mirevo.crm.common.service.dto.req.MobileCustomerDataReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.crm.common.service.dto.resp.LeadsChannelDataResp;
import cn.mirevo.crm.common.service.dto.resp.MobileCustomerDataResp;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.common.utils.RedisDistributedLock;
import cn.mirevo.crm.common.utils.StopWatchDto;
import cn.mirevo.crm.dal.config.entity.LeadsConfig;
import cn.mirevo.crm.dal.config.entity.LeadsTransferRules;
import cn.mirevo.crm.dal.config.entity.ProductLine;
import cn.mirevo.crm.dal.config.mapper.ProductLineMapper;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.dto.LeadsLibBindingDto;
import cn.mirevo.crm.dal.dto.LeadsListReqParam;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsChannelAllocRules;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.AbandonLibMapper;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.conf.service.LeadsConfService;
import cn.mirevo.crm.sal.conf.service.LeadsTransferRulesService;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.conf.service.RuleMatchService;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.follow.service.CustomerTrendService;
import cn.mirevo.crm.sal.imports.dto.resp.WhereDto;
import cn.mirevo.crm.sal.imports.service.ImportConst;
import cn.mirevo.crm.sal.imports.service.LeadsWhereService;
import cn.mirevo.crm.sal.imports.service.RawLeadsImportService;
import cn.mirevo.crm.sal.leads.dto.LeadsToEsModel;
import cn.mirevo.crm.sal.leads.service.LeadsBusinessExtensionService;
import cn.mirevo.crm.sal.leads.service.LeadsChannelAllocRulesService;
import cn.mirevo.crm.sal.leads.service.LeadsCommonService;
import cn.mirevo.crm.sal.leads.service.LeadsTagService;
import cn.mirevo.crm.sal.transfer.service.TransferService;
import cn.mirevo.crm.sal.transfer.service.impl.LeadsToEsServiceImp;
import cn.mirevo.customer.center.enums.CustomerFollowType;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerBindService;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.alibaba.dubbo.config.annotation.Service;
import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.dto.resp.Node;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.enums.TagAutoType;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.ScrmTagAutoService;
import com.kuaike.scrm.common.service.ScrmTagService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import com.kuaike.scrm.common.service.dto.resp.TagAutoRespDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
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
import org.springframework.transaction.annotation.Transactional;

@Service
public class CrmLeadsServiceImpl implements CrmLeadsService, ImportConst {
    private static final Logger log = LoggerFactory.getLogger(CrmLeadsServiceImpl.class);
    private static final boolean IS_ALLOW_DUPLICATE = false;

    @Autowired
    private IdGen idGen;
    @Autowired
    private RawLeadsLibMapper rawLeadsLibMapper;
    @Autowired
    private LeadsLibMapper leadsLibMapper;
    @Autowired
    private PublicLibMapper publicLibMapper;
    @Autowired
    private CustomerLibMapper customerLibMapper;
    @Autowired
    private LeadsBindingInfoMapper leadsBindingInfoMapper;
    @Autowired
    private LeadsConfService leadsConfService;
    @Autowired
    private LeadsWhereService leadsWhereService;
    @Autowired
    private RawLeadsImportService rawLeadsImportService;
    @Autowired
    private AreaService areaService;
    @Autowired
    private NodeService nodeService;
    @Autowired
    private ScrmBizService scrmBizService;
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private ScrmStageService scrmStageService;
    @Autowired
    private ScrmChannelService scrmChannelService;
    @Autowired
    private RuleMatchService ruleMatchService;
    @Autowired
    private LeadsTagService leadsTagService;
    @Autowired
    private LeadsTransferRulesService leadsTransferRulesService;
    @Autowired
    private TransferService transferService;
    @Autowired
    private SysConfigService sysConfigService;
    @Autowired
    private ProductLineService productLineService;
    /**
     * Same service type as ccCustomerNumService below; the mobile-change paths call
     * getCustomerNumByMobile through this field, while the association syncs and allocQwUser use
     * the other one.
     */
    @Resource
    private CcCustomerNumService customerNumService;
    @Autowired
    private LeadsChannelAllocRulesService leadsChannelAllocRulesService;
    @Resource
    private ProductLineMapper productLineMapper;
    @Resource
    private CcCustomerNumService ccCustomerNumService;
    @Resource
    private CcCustomerDetailService customerDetailService;
    @Resource
    private AbandonLibMapper abandonLibMapper;
    @Resource
    private DeptLibMapper deptLibMapper;
    @Resource
    private ScrmTagService scrmTagService;
    @Autowired
    private LeadsCommonService leadsCommonService;
    @Autowired
    private ScrmTagAutoService scrmTagAutoService;
    @Autowired
    private LeadsBusinessExtensionService leadsBusinessExtensionService;
    @Autowired
    private CustomerTrendService customerTrendService;
    @Autowired
    private CcCustomerBindService ccCustomerBindService;
    @Autowired
    private RedisDistributedLock distributedLock;
    @Autowired
    private LeadsToEsServiceImp leadsToEsServiceImp;

    /**
     * Answers whether this mobile belongs to a customer of the corp that already has a lead in the
     * resolved product line. A missing customer and a missing lead both yield false. A blank
     * corpId or mobile, an unknown corpId, or a corp without CRM throws IllegalArgumentException
     * from the Guava preconditions instead.
     */
    public boolean exists(CrmLeadsInfoReq params) {
        log.info("exists leads, params={}", params);
        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getCorpId()), "corpId is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getMobile()), "mobile is null");

        String corpId = params.getCorpId();
        BizSimpleDto biz = scrmBizService.getByCorpId(corpId);
        Preconditions.checkArgument(biz != null, "Invalid corpId:" + corpId);
        // 如果开通将corpId设置到上下文中，方便后续取用
        Preconditions.checkArgument(biz.getIsOpenCrm() != null && biz.getIsOpenCrm() != 0, "该企业未开通CRM功能");
        Long bizId = biz.getId();
        // Set before any mapper call so that the lookups below run with this bizId in context.
        BizTableContext.putBizId(bizId);

        CustomerLib customer = customerLibMapper.selectByMobile(bizId, params.getMobile());
        if (customer == null) {
            log.info("customer not found, bizId={}, mobile={}", bizId, params.getMobile());
            return false;
        }

        // The lookup uses the id returned by validateProductLineId, not the raw request value, so
        // a request without a product line id still reaches a concrete product line when that
        // service supplies one.
        Long productLineId = productLineService.validateProductLineId(bizId, params.getProductLineId());
        LeadsLib leads = leadsLibMapper.selectByCustomerIdAndProductLineId(bizId, customer.getId(), productLineId);
        if (leads == null) {
            log.info("leads not found, bizId={}, mobile={}, productLineId={}", bizId, params.getMobile(), productLineId);
            return false;
        }

        return true;
    }

    /**
     * Maps each lead number to a readable allocation target. The target is the full department
     * name when the raw lead was allocated to a department, else the user's name when it was
     * allocated to a user, else the description of its AllocType. Numbers with no matching lead or
     * raw lead are left out, so the result can be smaller than the input list.
     */
    public Map<String, String> getAllocTarget(Long bizId, String productLineNum, List<String> leadsLibNums) {
        log.info("getAllocTarget, bizId={}, productLineNum:{}, leadsLibNums:{}",bizId, productLineNum, leadsLibNums);
        Preconditions.checkArgument(bizId != null, "商户id不能是空");
        Preconditions.checkArgument(StringUtils.isNotBlank(productLineNum), "产品线不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsLibNums), "leadsLibNums参数不能为空");

        // An unknown product line num is a parameter error, raised as BusinessException before any
        // lead lookup.
        Long productLineId = productLineMapper.getIdByNum(bizId, productLineNum);
        if(productLineId == null){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,"找不到产品线");
        }

        // Duplicate numbers collapse here, so a number repeated in the input is looked up once and
        // appears once in the result.
        Set<String> leadsLibNumSet = Sets.newHashSet(leadsLibNums);
        Map<String, Long> numToIdMap = leadsLibMapper.queryNumToIdMap(leadsLibNumSet);
        List<RawLeadsLib> rawLeadsLibs = rawLeadsLibMapper.queryLeadsAlloc(bizId, productLineId, numToIdMap.values());
        // Several raw leads may share one lead id; the merge function keeps the first row the
        // query returned. For example, rows A then B for lead 7 leave A.
        Map<Long, RawLeadsLib> leadsLibMap = rawLeadsLibs.stream()
                .collect(Collectors.toMap(RawLeadsLib::getLeadsLibId, Function.identity(), (oldValue, newValue) -> oldValue));
        Map<String, String> result = new HashMap<>();
        for(Map.Entry<String, Long> leadsNumEntry : numToIdMap.entrySet()){
            Long leadsId = leadsNumEntry.getValue();
            RawLeadsLib rawLeadsLib = leadsLibMap.get(leadsId);
            if(rawLeadsLib == null){
                continue;
            }
            String allocTarget = null;
            // A department id takes precedence over a user id, so a raw lead carrying both is
            // named by its department. Each hit makes its own service call, giving up to one
            // remote lookup per lead.
            if(rawLeadsLib.getAllocToDeptId() != null){
                Map<Long, String> fullNameByIds = nodeService.getFullNameByIds(bizId, Lists.newArrayList(rawLeadsLib.getAllocToDeptId()));
                allocTarget = fullNameByIds.get(rawLeadsLib.getAllocToDeptId());
            }else if(rawLeadsLib.getAllocToUserId() != null){
                Map<Long, String> nameByIds = scrmUserService.getNameByIds(Lists.newArrayList(rawLeadsLib.getAllocToUserId()));
                allocTarget = nameByIds.get(rawLeadsLib.getAllocToUserId());
            }
            // A blank name falls back to the description of the stored allocType. This covers a
            // department or user not found, and a raw lead with neither id set.
            if(StringUtils.isBlank(allocTarget)){
                allocTarget = AllocType.getType(rawLeadsLib.getAllocType()).getDesc();
            }
            result.put(leadsNumEntry.getKey(), allocTarget);
        }
        return result;
    }

    /**
     * Reports whether the given mobile, mobile1 or name is already used by a customer. Without a
     * lead number any matching customer counts. With one, only customers other than that lead's
     * own customer count, so re-saving a lead does not clash with itself. Checks run in the order
     * mobile, mobile1, name and stop at the first hit.
     */
    public boolean existMobileOrNameByLeadsNum(CrmLeadsInfoReq params) {
        log.info("existMobileOrNameByLeadsNum, params={}", params);
        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getCorpId()), "corpId is null");
        // Name or mobile must be present. A request carrying only mobile1 fails here with the
        // mobile message.
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getName())
                || StringUtils.isNotBlank(params.getMobile()), "mobile is null");
        if (StringUtils.isBlank(params.getName()) &&
                StringUtils.isBlank(params.getMobile()) && StringUtils.isBlank(params.getMobile1())) {
            return false;
        }

        String corpId = params.getCorpId();
        BizSimpleDto biz = scrmBizService.getByCorpId(corpId);
        Preconditions.checkArgument(biz != null, "Invalid corpId:" + corpId);
        // 如果开通将corpId设置到上下文中，方便后续取用
        Preconditions.checkArgument(biz.getIsOpenCrm() != null && biz.getIsOpenCrm() != 0, "该企业未开通CRM功能");
        Long bizId = biz.getId();
        BizTableContext.putBizId(bizId);
        String leadsNum = params.getLeadsNum();
        String mobile = params.getMobile();
        String mobile1 = params.getMobile1();
        String name = params.getName();

        // A blank leadsNum means a plain existence check. Otherwise the counts exclude the lead's
        // own customer.
        if (StringUtils.isBlank(leadsNum)) {
            CustomerLib customer = null;
            if (StringUtils.isNotBlank(mobile)) {
                customer = customerLibMapper.selectByMobile(bizId, mobile);
            }
            if (customer != null) {
                return true;
            }
            if (StringUtils.isNotBlank(mobile1)) {
                customer = customerLibMapper.selectByMobile(bizId, mobile1);
            }
            if (customer != null) {
                return true;
            }
            if (StringUtils.isNotBlank(name)) {
                customer = customerLibMapper.selectByName(bizId, name);
            }
            if (customer != null) {
                return true;
            }
        } else {
            LeadsLib leadsLib = leadsLibMapper.getByNum(bizId, leadsNum);
            // An unknown lead number answers false rather than throwing.
            if (leadsLib == null) {
                log.info("leadsLib not found, bizId={}, leadsNum={}", bizId, leadsNum);
                return false;
            }
            // i carries the last count. Each check returns as soon as it is positive, so a later
            // lookup runs only when every earlier count was zero.
            int i = 0;
            if (StringUtils.isNotBlank(mobile)) {
                i = customerLibMapper.countByMobileNeqCustomerId(bizId, mobile, leadsLib.getCustomerId());
            }
            if (i > 0) {
                return true;
            }
            if (StringUtils.isNotBlank(mobile1)) {
                i = customerLibMapper.countByMobileNeqCustomerId(bizId, mobile1, leadsLib.getCustomerId());
            }
            if (i > 0) {
                return true;
            }
            if (StringUtils.isNotBlank(name)) {
                i = customerLibMapper.countByNameNeqCustomerId(bizId, name, leadsLib.getCustomerId());
            }
            if (i > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the lead of the customer with this mobile in the resolved product line, copied into
     * CrmLeadsInfoResp, or null when no customer or no lead exists. StopWatchDto times each step,
     * and print() is called before every return so the timings are logged whichever path ends the
     * call.
     */
    public CrmLeadsInfoResp getLeads(CrmLeadsInfoReq params) {
        log.info("get leads, params={}", JSON.toJSONString(params));
        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getCorpId()), "corpId is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getMobile()), "mobile is null");
        StopWatchDto timer = new StopWatchDto("getLeads", true, log);

        String corpId = params.getCorpId();
        timer.start("getBizByCorpId");
        BizSimpleDto biz = scrmBizService.getByCorpId(corpId);
        timer.stop();
        Preconditions.checkArgument(biz != null, "Invalid corpId:" + corpId);
        // 如果开通将corpId设置到上下文中，方便后续取用
        Preconditions.checkArgument(biz.getIsOpenCrm() != null && biz.getIsOpenCrm() != 0, "该企业未开通CRM功能");
        Long bizId = biz.getId();
        BizTableContext.putBizId(bizId);

        timer.start("selectCustomerLibByMobile");
        CustomerLib customer = customerLibMapper.selectByMobile(bizId, params.getMobile());
        timer.stop();
        if (customer == null) {
            log.info("customer not found, bizId={}, mobile={}", bizId, params.getMobile());
            timer.print();
            return null;
        }

        timer.start("validateProductLineId");
        Long productLineId = productLineService.validateProductLineId(bizId, params.getProductLineId());
        timer.stop();
        timer.start("selectByCustomerIdAndProductLineId");
        LeadsLib leads = leadsLibMapper.selectByCustomerIdAndProductLineId(bizId, customer.getId(), productLineId);
        timer.stop();
        if (leads == null) {
            log.info("leads not found, bizId={}, mobile={}, productLineId={}", bizId, params.getMobile(), productLineId);
            timer.print();
            return null;
        }

        CrmLeadsInfoResp crmLeadsInfoResp = new CrmLeadsInfoResp();
        // BeanUtils.copyProperties copies only properties with matching names and compatible
        // types. The binding user and department are filled separately below.
        BeanUtils.copyProperties(leads, crmLeadsInfoResp);
        timer.start("selectLeadsBindingInfoByLeadsId");
        List<LeadsBindingInfo> leadsBindingInfos = leadsBindingInfoMapper.selectByLeadsId(bizId, leads.getId());
        timer.stop();
        if (CollectionUtils.isEmpty(leadsBindingInfos)) {
            timer.print();
            return crmLeadsInfoResp;
        }
        // The empty case has returned already, so size - 1 is a valid index. With three binding
        // rows, index 2 supplies both binding ids, so the result depends on the order
        // selectByLeadsId returns.
        int size = leadsBindingInfos.size();
        crmLeadsInfoResp.setBindingUserId(leadsBindingInfos.get(size - 1).getBindingUserId());
        crmLeadsInfoResp.setBindingDeptId(leadsBindingInfos.get(size - 1).getBindingDeptId());
        timer.print();
        return crmLeadsInfoResp;
    }

    /**
     * Batch form of getLeads over many mobiles. Every lead of every matching customer comes back,
     * each tagged with its product line num, and no binding info is added. Returns an empty list
     * when no customer or no lead matches.
     */
    @Override
    public List<CrmLeadsInfoResp> getLeadsList(CrmLeadsInfoReq params) {
        log.info("get leads list, params={}", JSON.toJSONString(params));
        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getCorpId()), "corpId is null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(params.getMobiles()), "mobile is null");

        String corpId = params.getCorpId();
        BizSimpleDto biz = scrmBizService.getByCorpId(corpId);
        Preconditions.checkArgument(biz != null, "Invalid corpId:" + corpId);
        // 如果开通将corpId设置到上下文中，方便后续取用
        Preconditions.checkArgument(biz.getIsOpenCrm() != null && biz.getIsOpenCrm() != 0, "该企业未开通CRM功能");
        Long bizId = biz.getId();
        BizTableContext.putBizId(bizId);

        List<CustomerLib> customerLibs = customerLibMapper.queryCustomerLibByMobiles(bizId, params.getMobiles());
        if (CollectionUtils.isEmpty(customerLibs)) {
            log.info("customerLibs not found, bizId={}, mobiles={}", bizId, params.getMobiles());
            return Collections.emptyList();
        }

        List<Long> customerIds = customerLibs.stream().map(CustomerLib::getId).collect(Collectors.toList());

        // Called with null as the third argument, and the results are not filtered by product line
        // afterwards, so leads of all product lines of each customer are returned.
        List<LeadsLib> leadsLibs = leadsLibMapper.selectByCustomerIds(bizId, customerIds, null);
        // Id-to-num map of all product lines of the biz. A lead whose product line id is not in it
        // gets a null productLineNum.
        Map<Long, String> idNumMap = productLineMapper.selectList(Wrappers.<ProductLine>query().eq("biz_id", bizId)).stream()
                .collect(Collectors.toMap(ProductLine::getId, ProductLine::getNum));
        if (CollectionUtils.isEmpty(leadsLibs)) {
            log.info("leadsLibs not found, bizId={}, customerIds={}", bizId, customerIds);
            return Collections.emptyList();
        }

        List<CrmLeadsInfoResp> crmLeadsInfoResps = Lists.newArrayList();
        for (LeadsLib leadsLib : leadsLibs) {
            CrmLeadsInfoResp crmLeadsInfoResp = new CrmLeadsInfoResp();
            BeanUtils.copyProperties(leadsLib, crmLeadsInfoResp);
            crmLeadsInfoResp.setProductLineNum(idNumMap.get(leadsLib.getProductLineId()));
            crmLeadsInfoResps.add(crmLeadsInfoResp);
        }

        return crmLeadsInfoResps;
    }

    /**
     * Transactional entry for lead creation. Any exception, checked or unchecked, rolls back the
     * database work done in doAddLeads, including everything saveAndAlloc writes. A direct call to
     * doAddLeads runs without a transaction of its own.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public CrmLeadsInfoResp addLeads(CrmLeadsReq params) {
        log.info("add leads, params={}", JSON.toJSONString(params));
        return doAddLeads(params);
    }

    /**
     * Creates one lead from an external request and allocates it. Channel rules and the guide
     * config first decide whether allocation may proceed. Tags are derived next, then the
     * allocation rule is validated and the capacity checks may rewrite it. The raw lead is built
     * from the final rule, and duplicate checks by mobile and name may throw or redirect to a
     * same-name customer. The channel tag is appended and saveAndAlloc persists everything. The
     * response is reloaded by mobile and product line.
     */
    public CrmLeadsInfoResp doAddLeads(CrmLeadsReq params) {
        StopWatchDto timer = new StopWatchDto("addLeads", true, log);
        String corpId = params.getCorpId();
        Long creatorId = params.getCreatorId();

        timer.start("getBizByCorpId");
        BizSimpleDto biz = scrmBizService.getByCorpId(corpId);
        timer.stop();
        Preconditions.checkArgument(biz != null, "Invalid corpId:" + corpId);
        // 如果开通将corpId设置到上下文中，方便后续取用
        Preconditions.checkArgument(biz.getIsOpenCrm() != null && biz.getIsOpenCrm() != 0, "该企业未开通CRM功能");
        Long bizId = biz.getId();
        BizTableContext.putBizId(bizId);
        // 根据渠道规则设置流程判断是否自动分配
        timer.start("queryAllocRulesBySourceType");
        // A channel allocation rule for this source type switches the method into configured-rule
        // mode. A null rule means default mode, which also enables the plain duplicate-mobile
        // rejection further down.
        LeadsChannelAllocRules allocRules = leadsChannelAllocRulesService.queryBySourceType(bizId, params.getSourceType());
        timer.stop();
        GuideConf guideConf = null;
        if (Objects.nonNull(allocRules)) {
            timer.start("fillingConfigRule");
            this.fillingConfigRule(params, allocRules, bizId);
            timer.stop();
            log.info("非系统分配，走配置规则逻辑：allocRules:{}; param:{}", JSON.toJSONString(allocRules), JSON.toJSONString(params));
            // 渠道配置了系统自动分配不需要判断引导流程完成配置
            // 如果选择了配置规则需要判断引导流程是否完成
            guideConf = new GuideConf();
            // TO_SYSTEM and TO_DEALER skip the guide check and keep the freshly created GuideConf
            // instead of the stored one. Later reads of its flags in validateAllocRule and
            // saveAndAlloc therefore see that object's values, not the biz configuration.
            if (allocRules.getHandleType() != HandleTypeEnum.TO_SYSTEM.getValue()
                    && allocRules.getHandleType() != HandleTypeEnum.TO_DEALER.getValue()) {
                guideConf = sysConfigService.getGuideConf(bizId);
                if (guideConf == null || !guideConf.checkGuideFinished()) {
                    throw new IllegalArgumentException("该企业未完成销售规则配置，请联系管理员配置相关规则。");
                }
            }
        } else {
            timer.start("getGuideConf");
            // 判断引导流程是否完成
            guideConf = sysConfigService.getGuideConf(bizId);
            timer.stop();
            if (guideConf == null || !guideConf.checkGuideFinished()) {
                throw new IllegalArgumentException("该企业未完成销售规则配置，请联系管理员配置相关规则。");
            }
        }
        // Operator identity for the rest of the call, with id -1 when no creatorId is given. It is
        // cleared by LoginUtils.clear() at the end of the normal path.
        CurrentUserInfo userInfo = new CurrentUserInfo();
        userInfo.setBizId(bizId);
        userInfo.setCorpId(corpId);
        userInfo.setId(creatorId == null ? -1L : creatorId);
        LoginUtils.setCurrentUser(userInfo);

        timer.start("validateProductLineId");
        Long productLineId = productLineService.validateProductLineId(bizId, params.getProductLineId());
        timer.stop();

        // 自动产生标签库规则组配置
        timer.start("scrmTagAutoServiceList");
        List<TagAutoRespDto> tagAutoRespDtos = scrmTagAutoService.list(bizId);
        timer.stop();
        // Keyed by tag auto type; toMap throws IllegalStateException if two entries share a type.
        // Tag generation from custom fields starts only when CUSTOMER_BUSINESS_INFO has an
        // isEnable of exactly 1.
        Map<Integer, Integer> typeAndIsEnableMap = tagAutoRespDtos.stream().collect(Collectors.toMap(TagAutoRespDto::getType, TagAutoRespDto::getIsEnable));
        if (NumberUtils.INTEGER_ONE.equals(typeAndIsEnableMap.get(TagAutoType.CUSTOMER_BUSINESS_INFO.getValue()))) {
            timer.start("generateTag");
            List<LeadsConfig> leadsConfigs = leadsConfService.getAllNeedMakeTagGroupConfigs(bizId, productLineId);
            Map<String, String> fieldValMap = params.getCustomFieldAndVal();
            List<String> autoCreateTagIds = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(leadsConfigs) && MapUtils.isNotEmpty(fieldValMap)) {
                for (LeadsConfig leadsConfig : leadsConfigs) {
                    // Each config whose field has a non-blank value yields tag ids from
                    // getTagIdByNames, with the config name as group and the value as tag name.
                    // For example, value A,B on a config of type 5 asks for two tags, A and B, in
                    // that group.
                    if (fieldValMap.containsKey(leadsConfig.getFieldName()) && StringUtils.isNotBlank(fieldValMap.get(leadsConfig.getFieldName()))) {
                        String groupName = leadsConfig.getName();
                        String tagName = fieldValMap.get(leadsConfig.getFieldName());
                        // 该类型字段的值按逗号拆分为多个标签
                        if (leadsConfig.getType() == 5) {
                            String[] tagNames = tagName.split(",");
                            for (String tn : tagNames) {
                                String tagId = scrmTagService.getTagIdByNames(bizId, groupName, tn);
                                autoCreateTagIds.add(tagId);
                            }
                            continue;
                        }
                        String tagId = scrmTagService.getTagIdByNames(bizId, groupName, tagName);
                        autoCreateTagIds.add(tagId);
                    }
                }
                // The generated ids go into autoCreateTagIds, which drives wework tagging at the
                // end, and are merged into tagIds. A caller-supplied tagIds list is appended to in
                // place, so it must be mutable.
                if (CollectionUtils.isNotEmpty(autoCreateTagIds)) {
                    params.setAutoCreateTagIds(autoCreateTagIds);
                    if (CollectionUtils.isNotEmpty(params.getTagIds())) {
                        List<String> tagIds = params.getTagIds();
                        tagIds.addAll(autoCreateTagIds);
                        params.setTagIds(tagIds);
                    } else {
                        params.setTagIds(autoCreateTagIds);
                    }
                }
            }
            timer.stop();
        }

        timer.start("validateAllocRule");
        // validateAllocRule sets allocRule to PRIVATE whenever an alloc user exists and defaults a
        // missing rule to CUSTOMER_SERVICE. The checks below therefore read the normalised rule.
        validateAllocRule(bizId, params, guideConf);
        timer.stop();
        // For PRIVATE, a full target library can turn the rule into PUBLIC or CUSTOMER_SERVICE
        // before the raw lead's alloc fields are chosen.
        if (params.getAllocRule() == RawLeadsAllocRule.PRIVATE.getValue()) {
            // 检查是否达到私有库容量上限
            timer.start("validateTempCapacity");
            validateTempCapacity(bizId, params);
            timer.stop();
        }

        // innerSystemRule replaces INNER_SYSTEM with PRIVATE, PUBLIC or CUSTOMER_SERVICE. With
        // ENABLE_OVERFLOW it returns early and the rule stays INNER_SYSTEM, which newRawLeadsLib
        // and saveAndAlloc handle in their default branches.
        if (params.getAllocRule() == RawLeadsAllocRule.INNER_SYSTEM.getValue()) {
            timer.start("innerSystemRule");
            innerSystemRule(bizId, params);
            timer.stop();
        }

        // 保存原始线索
        timer.start("newRawLeadsLib");
        // Built only after the rule is final, because the alloc fields of the raw lead are chosen
        // from params.getAllocRule().
        RawLeadsLib rawLeadsLib = newRawLeadsLib(bizId, productLineId, params);
        timer.stop();

        timer.start("validateDataLength");
        // Length validation runs on the built record, so derived values such as the looked-up
        // areaId are checked along with the request fields.
        rawLeadsImportService.validateDataLength(rawLeadsLib);
        timer.stop();

        // 判断存在个人库, 私海, 共池的哪个池中
        timer.start("whereIs");
        // WhereDto names the pool that already holds this mobile in this product line, if any. It
        // carries the existing customer, lead and pool rows that saveAndAlloc reuses or deletes.
        WhereDto where = leadsWhereService.whereIs(bizId, params.getMobile(), productLineId);
        timer.stop();
        // Plain duplicate rejection applies only without a channel rule and when coverFieldValue
        // is null or 0. With either present, an existing lead falls through and is updated instead
        // of rejected.
        if (where.getLeads() != null && (params.getCoverFieldValue() == null || params.getCoverFieldValue() == 0) && allocRules == null) {
            log.warn("该客户的线索已存在, mobile={}, productLineId={}", params.getMobile(), productLineId);
            timer.print();
            throw new IllegalArgumentException("手机号\"" + params.getMobile() + "\"已存在");
        }

        // 判断客户名称是否重复，如果已经在池中
        timer.start("whereIsName");
        // A same-name lead is acted on only when the biz enables name no-repeat and sourceType is
        // set; otherwise it is accepted unchanged.
        WhereDto nameWhere = leadsWhereService.whereIsName(bizId, params.getName(), productLineId);
        timer.stop();
        if (nameWhere.getLeads() != null) {
            timer.start("openNoRepeat");
            boolean openNameNoRepeat = sysConfigService.openNoRepeat(bizId, LeadsFieldSysEnum.NAME.getFieldName());
            timer.stop();
            log.warn("开启了客户名称排重, bizId={}, productLineId={}", bizId, productLineId);
            Integer sourceType = params.getSourceType();
            if (openNameNoRepeat && sourceType != null) {
                // Synced sources keep the lead but drop the name. The name is cleared in params
                // and in the already-built raw lead, because rawLeadsLib was copied from params
                // earlier and would otherwise keep it.
                if (sourceType == SourceType.SCRM_SYNC.getValue() || sourceType == SourceType.TRADE_SYNC.getValue() ||
                        sourceType == SourceType.AD_SYNC.getValue() || sourceType == SourceType.APPLET_SHOP.getValue()
                        || sourceType == SourceType.LIVE_COMMERCE.getValue()) {
                    log.warn("该客户名称的线索已存在,置为空 name={}, productLineId={}", params.getName(), productLineId);
                    params.setName(StringUtils.EMPTY);
                    rawLeadsLib.setName(StringUtils.EMPTY);
                } else if (sourceType == SourceType.DYNAMIC_FORM_SYNC.getValue() || sourceType == SourceType.API.getValue()) {
                    // Form and API sources are rejected when the same-name customer already has
                    // both mobile slots filled. Otherwise they are merged into that customer, and
                    // the mobile-based where is replaced by the name-based one so saveAndAlloc
                    // updates that customer.
                    CustomerLib customer = nameWhere.getCustomer();
                    if (StringUtils.isNotBlank(customer.getMobile())
                            && StringUtils.isNotBlank(customer.getMobile1())) {
                        timer.print();
                        throw new IllegalArgumentException("客户名称\"" + params.getName() + "\"已存在");
                    }
                    // 同名客户还有空余的手机号字段，合并到该客户
                    rawLeadsLib.setMergeCustomer(1);
                    where = nameWhere;
                } else {
                    timer.print();
                    throw new IllegalArgumentException("客户名称\"" + params.getName() + "\"已存在");
                }
            }
        }

        // With a channel rule, an existing lead already in a personal library is rejected rather
        // than reallocated. Leads in other pools continue to saveAndAlloc.
        if (where.getLeads() != null && Objects.nonNull(allocRules) && WhereIs.PRIVATE_LIB == where.getWhereIs()) {
            log.info("线索mobile:{}已经在个人库中，不需要重新分配", params.getMobile());
            timer.print();
            throw new IllegalArgumentException("手机号\"" + params.getMobile() + "\"已在个人库中");
        }

        // The channel tag lookup is best effort: any exception is logged and the lead is saved
        // without the tag. A found tag is added both to autoCreateTagIds, for wework tagging, and
        // to tagIds, which are saved with the lead.
        String channelTagId = null;
        try {
            timer.start("getTagIdByChannelId");
            channelTagId = leadsCommonService.getTagIdByChannelId(bizId, params.getChannelId());
            timer.stop();
            log.info("addLeads: bizId:{}, channelTagId:{}", bizId, channelTagId);
            if (StringUtils.isNotBlank(channelTagId)) {
                if (CollectionUtils.isEmpty(params.getAutoCreateTagIds())) {
                    params.setAutoCreateTagIds(Lists.newArrayList(channelTagId));
                } else {
                    params.getAutoCreateTagIds().add(channelTagId);
                }
                if (CollectionUtils.isEmpty(params.getTagIds())) {
                    params.setTagIds(Lists.newArrayList(channelTagId));
                } else {
                    params.getTagIds().add(channelTagId);
                }
            }
        } catch (Exception e) {
            log.error("addLeads: 获取渠道标签异常", e);
        }

        timer.start("saveAndAlloc");
        saveAndAlloc(params, rawLeadsLib, where, guideConf);
        timer.stop();

        timer.start("selectByMobile");
        // 返回新创建的线索
        CustomerLib customer = customerLibMapper.selectByMobile(bizId, params.getMobile());
        timer.stop();
        if (customer == null) {
            log.info("customer not found, bizId={}, mobile={}", bizId, params.getMobile());
            timer.print();
            return new CrmLeadsInfoResp();
        }

        timer.start("selectByCustomerIdAndProductLineId");
        LeadsLib leads = leadsLibMapper.selectByCustomerIdAndProductLineId(bizId, customer.getId(), productLineId);
        timer.stop();
        if (leads == null) {
            log.info("leads not found, bizId={}, mobile={}, productLineId={}", bizId, params.getMobile(), productLineId);
            timer.print();
            return new CrmLeadsInfoResp();
        }

        CrmLeadsInfoResp crmLeadsInfoResp = new CrmLeadsInfoResp();
        BeanUtils.copyProperties(leads, crmLeadsInfoResp);
        // Refreshes the customer's association flags from the customer-center service before
        // tagging. Each sync writes the row only when its value changed.
        syncAssociateWework(customer);
        syncAssociateOfficial(customer);
        syncAssociateMini(customer);
        // customerNum is copied onto the lead object for markWeworkTag; this lead object is not
        // written back afterwards.
        leads.setCustomerNum(customer.getCustomerNum());
        log.info("自动创建的标签id:{}", params.getAutoCreateTagIds());
        if (CollectionUtils.isNotEmpty(params.getAutoCreateTagIds())) {
            timer.start("markWeworkTag");
            // Only auto-created tags, from custom fields and the channel, are marked here, not the
            // tag ids the caller passed in.
            leadsTagService.markWeworkTag(bizId, corpId, leads, params.getAutoCreateTagIds());
            timer.stop();
        }
        // Removes the current user installed earlier in this method before the response is
        // returned.
        LoginUtils.clear();
        timer.print();
        return crmLeadsInfoResp;
    }

    /**
     * Aligns isAssociateWework and contactId with the wework contact id the customer-center
     * service returns for the customer's customerNum; a blank customerNum skips the call. The flag
     * is 1 when a contact id comes back and 0 otherwise.
     */
    public void syncAssociateWework(CustomerLib customerLib) {
        if (StringUtils.isBlank(customerLib.getCustomerNum())) {
            return;
        }
        String contactId = ccCustomerNumService.getWeworkContactId(customerLib.getBizId(), customerLib.getCustomerNum());
        Integer isAssociateWework = StringUtils.isBlank(contactId) ? 0 : 1;
        // Skips the write when flag and contact id already agree, with null and empty contact ids
        // treated as equal. For example, stored (1, c1) with returned c1 writes nothing, while a
        // blank return writes flag 0 and that blank contact id.
        if (customerLib.getIsAssociateWework() == isAssociateWework
                && ((StringUtils.isEmpty(contactId) && StringUtils.isEmpty(customerLib.getContactId())) ||
                StringUtils.equals(contactId, customerLib.getContactId()))) {
            log.info("当前数据一致，无需同步: bizId:{};mobile:{};contactId:{};dbContactId:{}",
                    customerLib.getBizId(), customerLib.getMobile(), contactId, customerLib.getContactId());
            return;
        }

        log.info("syncAssociateWework bizId:{}, customerId:{}, before:{},beforeContactId:{}, after: {}; afterContact:{}",
                customerLib.getBizId(), customerLib.getId(), customerLib.getIsAssociateWework(), customerLib.getContactId(), isAssociateWework, contactId);
        customerLib.setIsAssociateWework(isAssociateWework);
        customerLib.setContactId(contactId);
        customerLib.setUpdateTime(new Date());
        customerLibMapper.updateById(customerLib);
    }

    /**
     * Same pattern for official accounts: the flag is 1 when any app id comes back and 0
     * otherwise. Only the flag is stored, not the ids, and the row is written only when the flag
     * changes.
     */
    public void syncAssociateOfficial(CustomerLib customerLib) {
        if (StringUtils.isBlank(customerLib.getCustomerNum())) {
            return;
        }
        List<String> officials = ccCustomerNumService.getOfficialAppId(customerLib.getBizId(), customerLib.getCustomerNum());
        Integer isAssociateOfficial = CollectionUtils.isEmpty(officials) ? 0 : 1;
        if (customerLib.getIsAssociateOfficial() == isAssociateOfficial) {
            return;
        }
        log.info("syncAssociateOfficial bizId:{}, customerId:{}, before:{}, after: {}",
                customerLib.getBizId(), customerLib.getId(), customerLib.getIsAssociateOfficial(), isAssociateOfficial);
        customerLib.setIsAssociateOfficial(isAssociateOfficial);
        customerLib.setUpdateTime(new Date());
        customerLibMapper.updateById(customerLib);
    }

    /**
     * Mini-program counterpart of syncAssociateOfficial, with the same blank-customerNum skip and
     * change-only write.
     */
    public void syncAssociateMini(CustomerLib customerLib) {
        if (StringUtils.isBlank(customerLib.getCustomerNum())) {
            return;
        }
        List<String> minis = ccCustomerNumService.getMiniAppId(customerLib.getBizId(), customerLib.getCustomerNum());
        Integer isAssociateMini = CollectionUtils.isEmpty(minis) ? 0 : 1;
        if (customerLib.getIsAssociateMini() == isAssociateMini) {
            return;
        }
        log.info("syncAssociateMini bizId:{}, customerId:{}, before:{}, after: {}",
                customerLib.getBizId(), customerLib.getId(), customerLib.getIsAssociateMini(), isAssociateMini);
        customerLib.setIsAssociateMini(isAssociateMini);
        customerLib.setUpdateTime(new Date());
        customerLibMapper.updateById(customerLib);
    }

    /**
     * Replaces one mobile of an existing customer and of its lead in the resolved product line,
     * matching the old value against either mobile slot. An unchanged mobile or a missing customer
     * or lead returns silently. The transaction rolls back both writes on any exception.
     */
    @Transactional(rollbackFor = Exception.class)
    public void modAdLeads(CrmLeadsReq params) {
        log.info("mod ad leads, params={}", params);
        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getCorpId()), "corpId is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getMobile()), "mobile is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getNewMobile()), "new mobile is null");

        String mobile = params.getMobile();
        String newMobile = params.getNewMobile();
        if (mobile.equals(newMobile)) {
            return;
        }

        String corpId = params.getCorpId();
        BizSimpleDto biz = scrmBizService.getByCorpId(corpId);
        Preconditions.checkArgument(biz != null, "Invalid corpId:" + corpId);
        // 如果开通将corpId设置到上下文中，方便后续取用
        Preconditions.checkArgument(biz.getIsOpenCrm() != null && biz.getIsOpenCrm() != 0, "该企业未开通CRM功能");
        Long bizId = biz.getId();
        BizTableContext.putBizId(bizId);
        CurrentUserInfo userInfo = new CurrentUserInfo();
        userInfo.setBizId(bizId);
        userInfo.setCorpId(corpId);
        userInfo.setId(-1L);
        LoginUtils.setCurrentUser(userInfo);

        Long productLineId = productLineService.validateProductLineId(bizId, params.getProductLineId());

        WhereDto where = leadsWhereService.whereIs(bizId, mobile, productLineId);
        LeadsLib leads = where.getLeads();
        CustomerLib customer = where.getCustomer();
        if (leads == null || customer == null) {
            return;
        }

        log.warn("mobile已存在, mobile={}, productLineId={}", params.getMobile(), productLineId);
        // Both slots are checked independently, so a customer holding the same value in both gets
        // both replaced. Only a primary-mobile change refreshes customerNum, taken from the
        // service for the new mobile.
        if (Objects.equals(customer.getMobile1(), mobile)) {
            customer.setMobile1(newMobile);
            leads.setMobile1(newMobile);
        }
        if (Objects.equals(customer.getMobile(), mobile)) {
            customer.setMobile(newMobile);
            leads.setMobile(newMobile);
            // 修复新主手机号的customerNum
            String customerNumByMobile = customerNumService.getCustomerNumByMobile(bizId, newMobile);
            customer.setCustomerNum(customerNumByMobile);
        }
        customer.setUpdateTime(new Date());
        leads.setUpdateTime(new Date());
        // Customer first, then lead, both written with the same new values.
        customerLibMapper.updateById(customer);
        leadsLibMapper.updateById(leads);


        LoginUtils.clear();
    }

    /**
     * Edit entry with two modes. A non-blank name means a rename through modCrmLeadsName, and the
     * mobile fields are ignored. Otherwise a non-blank newMobile that differs from mobile rewrites
     * the customer's pair of mobiles. Unlike modAdLeads it carries no transaction annotation.
     */
    public void modScrmLeads(CrmLeadsReq params) {
        log.info("mod leads, params={}", params);
        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getCorpId()), "corpId is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getMobile()), "mobile is null");

        if (StringUtils.isNotBlank(params.getName())) {
            modCrmLeadsName(params);
            return;
        }

        if (StringUtils.isBlank(params.getNewMobile())) {
            return;
        }

        String mobile = params.getMobile();
        String newMobile = params.getNewMobile();
        if (mobile.equals(newMobile)) {
            return;
        }

        String corpId = params.getCorpId();
        BizSimpleDto biz = scrmBizService.getByCorpId(corpId);
        Preconditions.checkArgument(biz != null, "Invalid corpId:" + corpId);
        // 如果开通将corpId设置到上下文中，方便后续取用
        Preconditions.checkArgument(biz.getIsOpenCrm() != null && biz.getIsOpenCrm() != 0, "该企业未开通CRM功能");
        Long bizId = biz.getId();
        BizTableContext.putBizId(bizId);
        CurrentUserInfo userInfo = new CurrentUserInfo();
        userInfo.setBizId(bizId);
        userInfo.setCorpId(corpId);
        userInfo.setId(-1L);
        LoginUtils.setCurrentUser(userInfo);

        String newMobile1 = params.getNewMobile1();

        Long productLineId = productLineService.validateProductLineId(bizId, params.getProductLineId());

        WhereDto where = leadsWhereService.whereIs(bizId, mobile, productLineId);
        LeadsLib leads = where.getLeads();
        CustomerLib customer = where.getCustomer();
        if (leads == null || customer == null) {
            return;
        }

        log.warn("mobile已存在, mobile={}, productLineId={}", params.getMobile(), productLineId);
        // The pair is rewritten rather than one slot. Matching mobile1 sets mobile1 to newMobile
        // and mobile to newMobile1, and a null newMobile1 clears that slot. Example: stored
        // (mobile A, mobile1 B), request B to C with newMobile1 D gives mobile1 C and mobile D.
        // The second check then compares D with B and does nothing.
        if (Objects.equals(customer.getMobile1(), mobile)) {
            customer.setMobile1(newMobile);
            customer.setMobile(newMobile1);
            leads.setMobile1(newMobile);
            leads.setMobile(newMobile1);
        }
        // Primary-mobile match: mobile becomes newMobile, mobile1 becomes newMobile1, and
        // customerNum is refreshed for the new primary mobile.
        if (Objects.equals(customer.getMobile(), mobile)) {
            customer.setMobile(newMobile);
            customer.setMobile1(newMobile1);
            leads.setMobile(newMobile);
            leads.setMobile1(newMobile1);
            // 修复新主手机号的customerNum
            String customerNumByMobile = customerNumService.getCustomerNumByMobile(bizId, newMobile);
            customer.setCustomerNum(customerNumByMobile);
        }
        customer.setUpdateTime(new Date());
        leads.setUpdateTime(new Date());
        customerLibMapper.updateById(customer);
        leadsLibMapper.updateById(leads);


        LoginUtils.clear();
    }

    /**
     * Renames the customer and the lead found by mobile. Unlike the other corpId entry points, a
     * biz without CRM is logged and skipped instead of throwing. Nothing is written when both
     * stored names already equal the request name.
     */
    private void modCrmLeadsName(CrmLeadsReq params) {
        String mobile = params.getMobile();
        String corpId = params.getCorpId();

        BizSimpleDto biz = scrmBizService.getByCorpId(corpId);
        Preconditions.checkArgument(biz != null, "Invalid corpId:" + corpId);
        // Null or the NO value counts as not opened; any other value proceeds.
        if (Objects.isNull(biz.getIsOpenCrm()) || biz.getIsOpenCrm().equals(YnEnum.NO.getValue())) {
            log.info("当前企业没有开通crm:param:{}", JSON.toJSONString(params));
            return;
        }
        Long bizId = biz.getId();
        BizTableContext.putBizId(bizId);

        CurrentUserInfo userInfo = new CurrentUserInfo();
        userInfo.setBizId(bizId);
        userInfo.setCorpId(corpId);
        userInfo.setId(-1L);
        LoginUtils.setCurrentUser(userInfo);

        Long productLineId = productLineService.validateProductLineId(bizId, params.getProductLineId());

        WhereDto where = leadsWhereService.whereIs(bizId, mobile, productLineId);
        LeadsLib leads = where.getLeads();
        CustomerLib customer = where.getCustomer();
        if (leads == null || customer == null) {
            log.info("没有找到leads_lib 或者没有找到customer_lib; param:{}", JSON.toJSONString(params));
            return;
        }
        if (StringUtils.equals(leads.getName(), params.getName()) && StringUtils.equals(customer.getName(), params.getName())) {
            return;
        }
        customer.setName(params.getName());
        customer.setUpdateTime(new Date());
        leads.setUpdateTime(new Date());

        leads.setName(params.getName());
        customerLibMapper.updateById(customer);
        leadsLibMapper.updateById(leads);
        LoginUtils.clear();
    }

    /**
     * Stores feature into the lead's P1 only while P1 is null, so the first feature recorded stays
     * and later calls leave it. The lead row is still written back either way. Both LoginUtils and
     * BizTableContext are cleared on each exit path.
     */
    public void modFeature(Long bizId, Long productLineId, String mobile, String feature) {
        log.info("modFeature with bizId={}, productLineId={}, mobile={}, feature={}", bizId, productLineId, mobile, feature);
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId can not be null");
        Preconditions.checkArgument(Objects.nonNull(productLineId), "productLineId can not be null");
        Preconditions.checkArgument(StringUtils.isNotBlank(mobile), "mobile can not be null or empty");

        BizTableContext.putBizId(bizId);
        CurrentUserInfo userInfo = new CurrentUserInfo();
        userInfo.setBizId(bizId);
        userInfo.setId(-1L);
        LoginUtils.setCurrentUser(userInfo);

        WhereDto where = leadsWhereService.whereIs(bizId, mobile, productLineId);
        LeadsLib leads = where.getLeads();
        if (leads == null) {
            LoginUtils.clear();
            BizTableContext.clear();
            return;
        }
        if (Objects.isNull(leads.getP1())) {
            leads.setP1(feature);
        }
        leadsLibMapper.updateById(leads);

        LoginUtils.clear();
        BizTableContext.clear();
    }

    /**
     * Rewrites contact fields of the lead found by number. If the new mobile already belongs to a
     * customer, only this lead is moved to that customer and given the new values. Otherwise the
     * lead's own customer is updated in place and every lead of that customer gets the same
     * values. A null gender or blank areaId keeps the stored value, while name and mobile1 are
     * overwritten even with null.
     */
    public void modMobiles(CrmModMobileReq params) {
        log.info("mod mobiles, params={}", params);
        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getCorpId()), "corpId is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getLeadsNum()), "leadsNum is null");

        if (StringUtils.isBlank(params.getMobile())) {
            return;
        }

        String mobile = params.getMobile();
        String mobile1 = params.getMobile1();
        String name = params.getName();
        Integer gender = params.getGender();
        String areaId = params.getAreaId();
        String leadsNum = params.getLeadsNum();

        String corpId = params.getCorpId();
        BizSimpleDto biz = scrmBizService.getByCorpId(corpId);
        Preconditions.checkArgument(biz != null, "Invalid corpId:" + corpId);
        // 如果开通将corpId设置到上下文中，方便后续取用
        Preconditions.checkArgument(biz.getIsOpenCrm() != null && biz.getIsOpenCrm() != 0, "该企业未开通CRM功能");
        Long bizId = biz.getId();
        BizTableContext.putBizId(bizId);
        CurrentUserInfo userInfo = new CurrentUserInfo();
        userInfo.setBizId(bizId);
        userInfo.setCorpId(corpId);
        userInfo.setId(-1L);
        LoginUtils.setCurrentUser(userInfo);

        LeadsLib leadsLib = leadsLibMapper.getByNum(bizId, leadsNum);
        if (leadsLib == null) {
            return;
        }
        CustomerLib customerLib = customerLibMapper.selectById(leadsLib.getCustomerId());
        if (customerLib == null) {
            return;
        }

        // This branch also covers an unchanged mobile, since the lead's own customer is then
        // found. In that case only this lead is rewritten and the customer row is left as it was.
        CustomerLib customer = customerLibMapper.selectByMobile(bizId, mobile);
        if (customer != null) {
            leadsLib.setMobile(mobile);
            leadsLib.setMobile1(mobile1);
            leadsLib.setName(name);
            leadsLib.setGender(gender == null ? leadsLib.getGender() : gender);
            leadsLib.setAreaId(StringUtils.isBlank(areaId) ? leadsLib.getAreaId() : areaId);
            leadsLib.setUpdateTime(new Date());
            leadsLib.setCustomerId(customer.getId());

            leadsLibMapper.updateById(leadsLib);
        } else {
            customerLib.setMobile(mobile);
            customerLib.setMobile1(mobile1);
            customerLib.setName(name);
            customerLib.setGender(gender == null ? customerLib.getGender() : gender);
            customerLib.setAreaId(StringUtils.isBlank(areaId) ? customerLib.getAreaId() : areaId);
            customerLib.setUpdateTime(new Date());
            // 修复新主手机号的customerNum
            String customerNumByMobile = customerNumService.getCustomerNumByMobile(bizId, mobile);
            customerLib.setCustomerNum(customerNumByMobile);

            customerLibMapper.updateById(customerLib);

            // Uses the lead's customerId, which this branch does not change, so the loop also
            // rewrites the lead loaded above.
            List<LeadsLib> leadsLibList = leadsLibMapper.selectByCustomerId(bizId, leadsLib.getCustomerId());
            for (LeadsLib leads : leadsLibList) {
                leads.setMobile(mobile);
                leads.setMobile1(mobile1);
                leads.setName(name);
                leads.setGender(gender == null ? leads.getGender() : gender);
                leads.setAreaId(StringUtils.isBlank(areaId) ? leads.getAreaId() : areaId);
                leads.setUpdateTime(new Date());

                leadsLibMapper.updateById(leads);
            }
        }

        LoginUtils.clear();
    }

    /**
     * Lists binding-user and customerNum pairs for leads bound to the given users within the bind
     * time window. A null request, or a missing user list, start, end or bizId, yields an empty
     * list instead of an error. BizTableContext is cleared right after the query, before the rows
     * are mapped.
     */
    public List<CrmLeadsInfoResp> countLeadsByBindUserId(LeadsStatisticsReq param) {

        if (Objects.isNull(param)) {
            return Lists.newArrayList();
        }
        if (CollectionUtils.isEmpty(param.getUserIds())
                || Objects.isNull(param.getBindStartTime())
                || Objects.isNull(param.getBindEndTime()) || Objects.isNull(param.getBizId())) {
            return Lists.newArrayList();
        }

        LeadsListReqParam reqParam = new LeadsListReqParam();
        reqParam.setBindUserIds(param.getUserIds());
        reqParam.setBindTimeBegin(param.getBindStartTime());
        reqParam.setBindTimeEnd(param.getBindEndTime());
        reqParam.setBizId(param.getBizId());
        BizTableContext.putBizId(param.getBizId());
        List<LeadsLibBindingDto> leadsLibBindingDtos = leadsBindingInfoMapper.leadsLibByBindUserId(reqParam);
        BizTableContext.clear();
        return leadsLibBindingDtos.stream().map(item -> {
            CrmLeadsInfoResp resp = new CrmLeadsInfoResp();
            resp.setBindingUserId(item.getBindingUserId());
            resp.setCustomerNum(item.getCustomerNum());
            return resp;
        }).collect(Collectors.toList());
    }

    /**
     * Maps binding rows for the given mobiles to pairs of mobile and binding user, so a customer
     * with several bindings appears once per binding. validate() runs before the empty check, so
     * its failures take precedence over the empty result.
     */
    public List<CrmLeadsInfoResp> queryBindInfoByMobile(CrmLeadsInfoReq param) {

        param.validate();

        if (CollectionUtils.isEmpty(param.getMobiles())) {
            return Lists.newArrayList();
        }

        BizTableContext.putBizId(param.getBizId());
        List<LeadsBindingInfo> leadsBindingInfos = leadsBindingInfoMapper.selBindInfoByMobiles(param.getBizId(), param.getMobiles());

        List<CrmLeadsInfoResp> result = leadsBindingInfos.stream().map(item -> {
            CrmLeadsInfoResp crmLeadsInfoResp = new CrmLeadsInfoResp();
            crmLeadsInfoResp.setMobile(item.getCustomerMobile());
            crmLeadsInfoResp.setBindingUserId(item.getBindingUserId());
            return crmLeadsInfoResp;
        }).collect(Collectors.toList());

        BizTableContext.clear();
        return result;
    }

    /**
     * 对外开放接口，根据传入的时间区间统计新增线索量和加微量
     */
    public MobileCustomerDataResp getMobileCustomerDataByTime(MobileCustomerDataReq req) {
        // validateParams runs before the context is set. Both counts come from leadsLibMapper over
        // the same bizId and time window, and the context is cleared before the response is built.
        log.info("getMobileCustomerDataByTime,req:{}", req);
        req.validateParams();
        BizTableContext.putBizId(req.getBizId());
        Long newAddCount = leadsLibMapper.getLeadsCountByTime(req.getBizId(), req.getStartTime(), req.getEndTime());
        Long addWeworkCount = leadsLibMapper.getAssociateWeworkCountByTime(req.getBizId(), req.getStartTime(), req.getEndTime());
        BizTableContext.clear();
        MobileCustomerDataResp resp = new MobileCustomerDataResp();
        resp.setNewAddCount(newAddCount);
        resp.setAddWeworkCount(addWeworkCount);
        return resp;
    }

    /**
     * 根据时间区间统计渠道数据
     */
    public List<LeadsChannelDataResp> getChannelData(ChannelDataReq req) {
        // Four per-channel count maps are fetched for the whole biz and window. One response is
        // then built per requested channel id.
        log.info("getChannelData,req:{}", req);
        req.validateParams();
        BizTableContext.putBizId(req.getBizId());
        //统计线索量
        Map<Long, Long> channelId2LeadsCountMap = leadsLibMapper.getChannelLeadsCount(req.getBizId(), req.getStartTime(), req.getEndTime());
        //统计回访量
        Map<Long, Long> channelId2FollowCountMap = leadsLibMapper.getChannelFollowCount(req.getBizId(), req.getStartTime(), req.getEndTime());
        //统计加微量
        Map<Long, Long> channelId2AssociateCountMap = leadsLibMapper.getChannelAssociateCount(req.getBizId(), req.getStartTime(), req.getEndTime());
        //统计签单量
        Map<Long, Long> channelId2ContractCountMap = leadsLibMapper.getChannelContractCount(req.getBizId(), req.getStartTime(), req.getEndTime());
        BizTableContext.clear();
        List<LeadsChannelDataResp> leadsChannelDataResps = Lists.newArrayList();
        // Output order follows req.getChannelIds(), and a duplicated id gives a duplicated entry.
        // A channel missing from a map keeps that count unset rather than zero.
        for (Long channelId : req.getChannelIds()) {
            LeadsChannelDataResp resp = new LeadsChannelDataResp();
            leadsChannelDataResps.add(resp);
            resp.setChannelId(channelId);
            if (MapUtils.isNotEmpty(channelId2LeadsCountMap) && channelId2LeadsCountMap.containsKey(channelId)) {
                resp.setLeadsCount(channelId2LeadsCountMap.get(channelId));
            }
            if (MapUtils.isNotEmpty(channelId2FollowCountMap) && channelId2FollowCountMap.containsKey(channelId)) {
                resp.setFollowCount(channelId2FollowCountMap.get(channelId));
            }
            if (MapUtils.isNotEmpty(channelId2AssociateCountMap) && channelId2AssociateCountMap.containsKey(channelId)) {
                resp.setAddWeworkCount(channelId2AssociateCountMap.get(channelId));
            }
            if (MapUtils.isNotEmpty(channelId2ContractCountMap) && channelId2ContractCountMap.containsKey(channelId)) {
                resp.setContractCount(channelId2ContractCountMap.get(channelId));
            }
        }
        return leadsChannelDataResps;
    }

    // 内部函数

    private void validateAllocRule(Long bizId, CrmLeadsReq params, GuideConf guideConf) {
        // 分配给个人，对应分配规则-私有
        if (Objects.nonNull(params.getAllocUserId())) {
            // Any alloc user forces PRIVATE, overriding a rule set by the caller or by
            // fillingConfigRule.
            params.setAllocRule(RawLeadsAllocRule.PRIVATE.getValue());
        }

        if (Objects.nonNull(params.getFullAmountCustomerType())
                && params.getFullAmountCustomerType() == FullAmountCustomerTypeEnum.TO_DEALED_LIB.getValue()
                && Objects.nonNull(params.getAllocUserId())) {
            params.setAllocRule(RawLeadsAllocRule.PRIVATE.getValue());
        }

        // A missing rule defaults to CUSTOMER_SERVICE and skips validation. For example, no rule
        // and no alloc user leads to customer-service handling in saveAndAlloc.
        if (params.getAllocRule() == null) {
            params.setAllocRule(RawLeadsAllocRule.CUSTOMER_SERVICE.getValue());
            return;
        }

        // An unknown rule value fails here. DEPARTMENT needs the dept-lib flag on in guideConf and
        // an existing node, and PRIVATE needs an existing user. Every other rule passes unchecked.
        RawLeadsAllocRule allocRule = RawLeadsAllocRule.getType(params.getAllocRule());
        Preconditions.checkArgument(allocRule != null, "Invalid allocRule: " + params.getAllocRule());

        if (allocRule.getValue() == RawLeadsAllocRule.DEPARTMENT.getValue()) {
            Preconditions.checkArgument(guideConf.getNeedDeptLib() != null && guideConf.getNeedDeptLib() != 0,
                    "该企业未开启部门公海功能，如需使用部门公海，请联系管理员修改相关配置。");
            Preconditions.checkArgument(params.getAllocNodeId() != null, "allocNodeId is null");
            Node node = nodeService.getNode(params.getAllocNodeId(), bizId);
            Preconditions.checkArgument(node != null, "Invalid allocNodeId: " + params.getAllocNodeId());
        } else if (allocRule.getValue() == RawLeadsAllocRule.PRIVATE.getValue()) {
            Preconditions.checkArgument(params.getAllocUserId() != null, "allocUserId is null");
            UserSimpleInfo user = scrmUserService.getById(params.getAllocUserId());
            Preconditions.checkArgument(user != null, "Invalid allocUserId: " + params.getAllocUserId());
        }
    }

    /**
     * 检查是否达到临时库容量上限
     *
     * @param bizId  商户ID
     * @param params 线索请求参数
     */
    private void validateTempCapacity(Long bizId, CrmLeadsReq params) {
        // Capacity check before PRIVATE allocation. It counts the user's current bindings in the
        // target library and compares them with the user's configured capacity. When the library
        // is full it may switch allocRule to PUBLIC or CUSTOMER_SERVICE; otherwise PRIVATE stands
        // for the binding step. ENABLE_OVERFLOW and dealt-library allocation skip the check.
        Long userId = params.getAllocUserId();
        if (Objects.nonNull(params.getLibCapacityLimited())
                && LibCapacityLimitedEnum.ENABLE_OVERFLOW.getValue() == params.getLibCapacityLimited()) {
            return;
        }

        if (Objects.nonNull(params.getFullAmountCustomerType())
                && params.getFullAmountCustomerType() == FullAmountCustomerTypeEnum.TO_DEALED_LIB.getValue()
                && Objects.nonNull(params.getAllocUserId())) {
            return;
        }

        List<Long> userIds = Collections.singletonList(userId);
        Map<Long, LeadsTransferRules> userRuleMap = leadsTransferRulesService.getUserRuleMap(bizId, userIds);
        LeadsTransferRules rule = userRuleMap.get(userId);
        // With an explicit target type, PRI_LIB is checked against the private library and
        // TEMP_LIB against the temporary one. Any other value checks nothing and returns.
        if (Objects.nonNull(params.getAllocTargetCustomerType())) {
            if (params.getAllocTargetCustomerType() == AllocTargetCustomerTypeEnum.PRI_LIB.getValue()) {
                Map<Long, Integer> countMap = leadsBindingInfoMapper.getBindingCountByUserIds(bizId,
                        userIds, LeadsType.PRIVATE_LIB.getValue());
                Integer bindingCount = countMap.getOrDefault(userId, 0);
                // A missing rule or capacity counts as 0, so a user without configuration is
                // always full: capacity 0 minus 0 bindings leaves 0.
                Integer priLibCapacity = 0;
                if (rule != null && rule.getPrivateLibCapacity() != null) {
                    priLibCapacity = rule.getPrivateLibCapacity();
                } else {
                    log.warn("找不到用户的私有库不足配置, bizId={}, userId={}", bizId, userId);
                }
                int remainCount = priLibCapacity - bindingCount;
                log.info("私有库不足: {}/{}, bizId={}, userId={}", bindingCount, priLibCapacity, bizId, userId);
                // When full, the ONLINE_SCHOOL rule type goes to PUBLIC, and an APPLET_SHOP source
                // with OVERFLOW_TO_PUBLIC_SEA goes to PUBLIC. Otherwise AUTO_ALLOC goes to
                // CUSTOMER_SERVICE and anything else stays PRIVATE. Example: capacity 50 with 50
                // bindings and AUTO_ALLOC leaves 0 and gives CUSTOMER_SERVICE.
                if (remainCount <= 0) {
                    if (params.getRuleType() != null && params.getRuleType() == RuleType.ONLINE_SCHOOL.getValue()) {
                        params.setAllocRule(RawLeadsAllocRule.PUBLIC.getValue());
                    } else if (SourceType.APPLET_SHOP.getValue() == params.getSourceType()
                            && LibCapacityLimitedEnum.OVERFLOW_TO_PUBLIC_SEA.getValue() == params.getLibCapacityLimited()) {
                        params.setAllocRule(RawLeadsAllocRule.PUBLIC.getValue());
                    } else {
                        log.info("私有库不足");
                        if (Objects.nonNull(params.getLibCapacityLimited()) && LibCapacityLimitedEnum.AUTO_ALLOC.getValue() == params.getLibCapacityLimited()) {
                            params.setAllocRule(RawLeadsAllocRule.CUSTOMER_SERVICE.getValue());
                        }
                    }
                }
            }
            if (params.getAllocTargetCustomerType() == AllocTargetCustomerTypeEnum.TEMP_LIB.getValue()) {
                Map<Long, Integer> countMap = leadsBindingInfoMapper.getBindingCountByUserIds(bizId,
                        userIds, LeadsType.TEMP_LIB.getValue());
                // Same count-and-compare as the private branch, but against the temporary
                // library's bindings and tempLibCapacity.
                Integer bindingCount = countMap.getOrDefault(userId, 0);
                Integer tempLibCapacity = 0;
                if (rule != null && rule.getTempLibCapacity() != null) {
                    tempLibCapacity = rule.getTempLibCapacity();
                } else {
                    log.warn("找不到用户的临时库容量配置, bizId={}, userId={}", bizId, userId);
                }
                int remainCount = tempLibCapacity - bindingCount;
                log.info("临时库容量: {}/{}, bizId={}, userId={}", bindingCount, tempLibCapacity, bizId, userId);
                if (remainCount <= 0) {
                    if (params.getRuleType() != null && params.getRuleType() == RuleType.ONLINE_SCHOOL.getValue()) {
                        params.setAllocRule(RawLeadsAllocRule.PUBLIC.getValue());
                    } else if (SourceType.APPLET_SHOP.getValue() == params.getSourceType()
                            && LibCapacityLimitedEnum.OVERFLOW_TO_PUBLIC_SEA.getValue() == params.getLibCapacityLimited()) {
                        params.setAllocRule(RawLeadsAllocRule.PUBLIC.getValue());
                    } else {
                        log.info("临时库容量不足");
                        if (Objects.nonNull(params.getLibCapacityLimited()) && LibCapacityLimitedEnum.AUTO_ALLOC.getValue() == params.getLibCapacityLimited()) {
                            params.setAllocRule(RawLeadsAllocRule.CUSTOMER_SERVICE.getValue());
                        }
                    }
                }
            }
            return;
        }
        // Without a target type, the count is taken against the temporary library. Only
        // ONLINE_SCHOOL and AUTO_ALLOC change the rule here; the APPLET_SHOP case of the branches
        // above is absent.
        Map<Long, Integer> countMap = leadsBindingInfoMapper.getBindingCountByUserIds(bizId,
                userIds, LeadsType.TEMP_LIB.getValue());
        Integer bindingCount = countMap.getOrDefault(userId, 0);
        // 未指定目标库时按临时库处理
        Integer tempLibCapacity = 0;
        if (rule != null && rule.getTempLibCapacity() != null) {
            tempLibCapacity = rule.getTempLibCapacity();
        } else {
            log.warn("找不到用户的临时库容量配置, bizId={}, userId={}", bizId, userId);
        }

        // A negative remainder also counts as full. For example, capacity 20 with 23 bindings
        // gives -3.
        int remainCount = tempLibCapacity - bindingCount;
        log.info("临时库容量: {}/{}, bizId={}, userId={}", bindingCount, tempLibCapacity, bizId, userId);
        if (remainCount <= 0) {
            if (params.getRuleType() != null && params.getRuleType() == RuleType.ONLINE_SCHOOL.getValue()) {
                params.setAllocRule(RawLeadsAllocRule.PUBLIC.getValue());
            } else {
                log.info("临时库容量不足");
                if (Objects.nonNull(params.getLibCapacityLimited()) && LibCapacityLimitedEnum.AUTO_ALLOC.getValue() == params.getLibCapacityLimited()) {
                    params.setAllocRule(RawLeadsAllocRule.CUSTOMER_SERVICE.getValue());
                }
            }
        }
    }

    /**
     * Turns INNER_SYSTEM into a concrete rule from the alloc user's room in the temporary library.
     * No user, or user -1, gives PUBLIC; room left gives PRIVATE. A full library gives
     * CUSTOMER_SERVICE under AUTO_ALLOC and PUBLIC otherwise. ENABLE_OVERFLOW returns first and
     * leaves the rule as it is. A missing capacity counts as 0; for example, capacity 10 with 4
     * bindings leaves 6 and keeps PRIVATE.
     */
    private void innerSystemRule(Long bizId, CrmLeadsReq params) {
        if (Objects.nonNull(params.getLibCapacityLimited())
                && LibCapacityLimitedEnum.ENABLE_OVERFLOW.getValue() == params.getLibCapacityLimited()) {
            return;
        }
        Long userId = params.getAllocUserId();
        if (userId == null || userId == -1) {
            params.setAllocRule(RawLeadsAllocRule.PUBLIC.getValue());
            return;
        }
        List<Long> userIds = Collections.singletonList(userId);
        Map<Long, Integer> countMap = leadsBindingInfoMapper.getBindingCountByUserIds(bizId,
                userIds, LeadsType.TEMP_LIB.getValue());
        Integer bindingCount = countMap.getOrDefault(userId, 0);
        Map<Long, LeadsTransferRules> userRuleMap = leadsTransferRulesService.getUserRuleMap(bizId, userIds);
        LeadsTransferRules rule = userRuleMap.get(userId);
        Integer tempLibCapacity = 0;
        if (rule != null && rule.getTempLibCapacity() != null) {
            tempLibCapacity = rule.getTempLibCapacity();
        } else {
            log.warn("找不到用户的临时库容量配置, bizId={}, userId={}", bizId, userId);
        }

        int remainCount = tempLibCapacity - bindingCount;
        log.info("临时库容量: {}/{}, bizId={}, userId={}", bindingCount, tempLibCapacity, bizId, userId);
        params.setAllocRule(RawLeadsAllocRule.PRIVATE.getValue());
        if (remainCount <= 0) {
            if (Objects.nonNull(params.getLibCapacityLimited()) && LibCapacityLimitedEnum.AUTO_ALLOC.getValue() == params.getLibCapacityLimited()) {
                params.setAllocRule(RawLeadsAllocRule.CUSTOMER_SERVICE.getValue());
            } else {
                params.setAllocRule(RawLeadsAllocRule.PUBLIC.getValue());
            }
        }
    }

    /**
     * Updates an existing lead's name, stage, channel, P1 to P20 and market user, where blank or
     * null request values keep the stored ones. A name change is recorded in the customer trend.
     * When allocUserId is set the lead is reallocated; else a stageId moves its bindings to that
     * stage. Pool deletions are collected in one LeadsToEsModel and pushed together at the end.
     */
    public void modLeadsAndAllocateAllInfo(CrmLeadsReq param) {
        param.validate();
        BizTableContext.putBizId(param.getBizId());
        log.info("crm :modLeadsAndAllocateAllInfo param:{}", JSON.toJSONString(param));

        // The request's operator becomes the current user. The same object is also passed to
        // transferService below.
        CurrentUserInfo currentUserInfo = new CurrentUserInfo();
        currentUserInfo.setId(param.getOperator());
        currentUserInfo.setBizId(param.getBizId());
        currentUserInfo.setCorpId(param.getCorpId());
        LoginUtils.setCurrentUser(currentUserInfo);

        Long productLineId = productLineService.validateProductLineId(param.getBizId(), param.getProductLineId());
        if (Objects.isNull(productLineId)) {
            log.error("销售线不存在：bizId:{}；productLineId:{}", param.getBizId(), param.getProductLineId());
        }

        LeadsLib leadsLib = leadsLibMapper.selectById(param.getLeadId());
        if (Objects.isNull(leadsLib)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "当前线索不存在: leadsId:" + param.getLeadId());
        }

        CustomerLib customerLib = customerLibMapper.selectOne(Wrappers.<CustomerLib>query().eq("id", leadsLib.getCustomerId()));
        if (customerLib == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "当前客户不存在: customerLib:" + param.getLeadId());
        }
        Date update = new Date();
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(param.getBizId());
        List<FieldUpdateInfo> list = Lists.newArrayList();
        // The trend entry is computed from the stored name before it is overwritten. isUpdated
        // ignores equal values and a blank new value, so clearing a name is never recorded.
        isUpdated(LeadsFieldSysEnum.NAME, leadsLib.getName(), param.getName(), list);
        // 更新线索信息
        leadsLib.setName(StringUtils.isNotBlank(param.getName()) ? param.getName() : leadsLib.getName());
        leadsLib.setStageId(Objects.nonNull(param.getStageId()) ? param.getStageId() : leadsLib.getStageId());
        leadsLib.setChannelId(Objects.nonNull(param.getChannelId()) ? param.getChannelId() : leadsLib.getChannelId());
        leadsLib.setP1(StringUtils.isNotBlank(param.getP1()) ? param.getP1() : leadsLib.getP1());
        leadsLib.setP2(StringUtils.isNotBlank(param.getP2()) ? param.getP2() : leadsLib.getP2());
        leadsLib.setP3(StringUtils.isNotBlank(param.getP3()) ? param.getP3() : leadsLib.getP3());
        leadsLib.setP4(StringUtils.isNotBlank(param.getP4()) ? param.getP4() : leadsLib.getP4());
        leadsLib.setP5(StringUtils.isNotBlank(param.getP5()) ? param.getP5() : leadsLib.getP5());
        leadsLib.setP6(StringUtils.isNotBlank(param.getP6()) ? param.getP6() : leadsLib.getP6());
        leadsLib.setP7(StringUtils.isNotBlank(param.getP7()) ? param.getP7() : leadsLib.getP7());
        leadsLib.setP8(StringUtils.isNotBlank(param.getP8()) ? param.getP8() : leadsLib.getP8());
        leadsLib.setP9(StringUtils.isNotBlank(param.getP9()) ? param.getP9() : leadsLib.getP9());
        leadsLib.setP10(StringUtils.isNotBlank(param.getP10()) ? param.getP10() : leadsLib.getP10());
        leadsLib.setP11(StringUtils.isNotBlank(param.getP11()) ? param.getP11() : leadsLib.getP11());
        leadsLib.setP12(StringUtils.isNotBlank(param.getP12()) ? param.getP12() : leadsLib.getP12());
        leadsLib.setP13(StringUtils.isNotBlank(param.getP13()) ? param.getP13() : leadsLib.getP13());
        leadsLib.setP14(StringUtils.isNotBlank(param.getP14()) ? param.getP14() : leadsLib.getP14());
        leadsLib.setP15(StringUtils.isNotBlank(param.getP15()) ? param.getP15() : leadsLib.getP15());
        leadsLib.setP16(StringUtils.isNotBlank(param.getP16()) ? param.getP16() : leadsLib.getP16());
        leadsLib.setP17(StringUtils.isNotBlank(param.getP17()) ? param.getP17() : leadsLib.getP17());
        leadsLib.setP18(StringUtils.isNotBlank(param.getP18()) ? param.getP18() : leadsLib.getP18());
        leadsLib.setP19(StringUtils.isNotBlank(param.getP19()) ? param.getP19() : leadsLib.getP19());
        leadsLib.setP20(StringUtils.isNotBlank(param.getP20()) ? param.getP20() : leadsLib.getP20());
        leadsLib.setMarketUserId(Objects.nonNull(param.getMarketUserId()) ? param.getMarketUserId() : leadsLib.getMarketUserId());
        leadsLib.setUpdateBy(param.getOperator());
        leadsLib.setUpdateTime(update);
        leadsLibMapper.updateById(leadsLib);
        // 更新客户信息
        customerLib.setName(param.getName());
        customerLib.setUpdateTime(update);
        customerLib.setUpdateBy(param.getOperator());
        customerLibMapper.updateById(customerLib);

        if (CollectionUtils.isNotEmpty(list)) {
            customerTrendService.customerUpdate(leadsLib.getBizId(), leadsLib.getId(), LoginUtils.getCurrentUserId(), list);
        }

        // 如果有分配目标，需要处理线索的分配状态

        if (Objects.nonNull(param.getAllocUserId())) {
            // The path depends on where the lead now sits. Existing bindings are transferred to
            // the new user and any public-pool row is removed. Failing that, department-library
            // rows are bound to the user as TEMP_LIB. Otherwise the lead is bound fresh from LEADS
            // into TEMP_LIB and removed from the abandon and public pools.
            List<LeadsBindingInfo> leadsBindingInfos = leadsBindingInfoMapper.selectByLeadsId(param.getBizId(), param.getLeadId());
            List<DeptLib> deptLibs = deptLibMapper.selectByLeadsIds(currentUserInfo.getBizId(), Sets.newHashSet(param.getLeadId()));
            if (CollectionUtils.isNotEmpty(leadsBindingInfos)) {
                List<String> bindingNums = leadsBindingInfos.stream().map(LeadsBindingInfo::getNum).collect(Collectors.toList());
                // Single-entry map: all binding numbers go to the one alloc user in a single
                // transfer call.
                Map<Long, List<String>> leads2TargetIdMap = Maps.newHashMap();
                leads2TargetIdMap.put(param.getAllocUserId(), bindingNums);
                leads2TargetIdMap.forEach((toId, bindingIds) -> {
                    TransferReqDto reqDto = TransferReqDto.builder().bindingInfoNumList(bindingIds).toBindingUserId(toId).operatorType(OperatorType.TRANSFER_BINDING).build();
                    transferService.transfer(reqDto, currentUserInfo);
                });
                // Rows are read before they are deleted so their delete events can be added to
                // leadsToEsModel.
                QueryWrapper<PublicLib> query = new QueryWrapper<>();
                query.eq("biz_id", currentUserInfo.getBizId()).in("leads_id", param.getLeadId());
                List<PublicLib> delPublicList = publicLibMapper.selectList(query);
                leadsToEsServiceImp.convertPublicToDeleteModel(delPublicList, leadsToEsModel);
                publicLibMapper.delete(query);

            } else if (CollectionUtils.isNotEmpty(deptLibs)) {
                List<String> bindingIds = deptLibs.stream().map(DeptLib::getNum).filter(StringUtils::isNotBlank).collect(Collectors.toList());
                DeptLibBindingReqDto reqDto = DeptLibBindingReqDto.builder()
                        .deptLibNumList(bindingIds)
                        .toLeadsType(LeadsType.TEMP_LIB.getValue())
                        .toBindingUserIdList(Lists.newArrayList(param.getAllocUserId()))
                        .operatorType(OperatorType.TRANSFER_BINDING)
                        .build();
                transferService.deptLibBinding(reqDto, LoginUtils.getCurrentUser());
            } else {
                BindingReqDto binding = BindingReqDto.builder().leadsIdList(Collections.singletonList(param.getLeadId())).toBindingUserId(param.getAllocUserId())
                        .fromLeadsType(LeadsType.LEADS.getValue())
                        .toLeadsType(LeadsType.TEMP_LIB.getValue())
                        .validateRecycle(false)
                        .sourceType(SourceType.BATCH_IMPORT)
                        .operatorType(OperatorType.SHUFFLE_ALLOC)
                        .build();
                // When raw rows exist for the lead, their alloc info is first rewritten to PRIVATE
                // for the new user. The binding call follows.
                List<RawLeadsLib> rawLeadsLibs = rawLeadsLibMapper.selectByLeadsIds(param.getBizId(), Lists.newArrayList(param.getLeadId()));
                if (CollectionUtils.isNotEmpty(rawLeadsLibs)) {
                    rawLeadsLibMapper.updateAllocInfo(param.getAllocUserId(),
                            null, AllocType.PRIVATE.getValue(),
                            param.getLeadId(), productLineId, RawLeadsProcessSource.CUSTOMER_ALLOC.getType());
                }
                transferService.binding(binding, currentUserInfo);
                List<AbandonLib> abandonLibs = abandonLibMapper.selectByLeadsIds(currentUserInfo.getBizId(), Sets.newHashSet(param.getLeadId()));
                List<PublicLib> publicLibs = publicLibMapper.selectByLeadsIds(currentUserInfo.getBizId(), Sets.newHashSet(param.getLeadId()));
                if (CollectionUtils.isNotEmpty(abandonLibs)) {
                    Set<Long> leadsIds = abandonLibs.stream().map(AbandonLib::getLeadsId).filter(Objects::nonNull).collect(Collectors.toSet());
                    QueryWrapper<AbandonLib> query = new QueryWrapper<>();
                    query.eq("biz_id", currentUserInfo.getBizId()).in("leads_id", leadsIds);
                    List<AbandonLib> delAbandonList = abandonLibMapper.selectList(query);
                    leadsToEsServiceImp.convertAbandonToDeleteModel(delAbandonList, leadsToEsModel);
                    abandonLibMapper.delete(query);
                }
                if (CollectionUtils.isNotEmpty(publicLibs)) {
                    Set<Long> leadsIds = publicLibs.stream().map(PublicLib::getLeadsId).filter(Objects::nonNull).collect(Collectors.toSet());
                    QueryWrapper<PublicLib> query = new QueryWrapper<>();
                    query.eq("biz_id", currentUserInfo.getBizId()).in("leads_id", leadsIds);
                    List<PublicLib> delPublicList = publicLibMapper.selectList(query);
                    leadsToEsServiceImp.convertPublicToDeleteModel(delPublicList, leadsToEsModel);
                    publicLibMapper.delete(query);
                }
            }
        } else if (Objects.nonNull(param.getStageId())) {
            // Without a new alloc user, a stageId moves every binding row of the lead to that
            // stage, stamped with the operator and the current time.
            List<LeadsBindingInfo> leadsBindingInfos = leadsBindingInfoMapper.selectByLeadsId(param.getBizId(), param.getLeadId());
            if (CollectionUtils.isNotEmpty(leadsBindingInfos)) {
                Set<Long> collect = leadsBindingInfos.stream().map(LeadsBindingInfo::getId).collect(Collectors.toSet());
                leadsBindingInfoMapper.updateStageId(param.getBizId(), collect, param.getStageId(), null, param.getOperator(), new Date());
            }
        }
        log.info("modLeadsAndAllocateAllInfo: bizId:{},leadsToEsModel:{}", param.getBizId(), leadsToEsModel);
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
        BizTableContext.clear();
        LoginUtils.clear();
    }

    /**
     * Marks as followed the leads of every customer of the biz linked to the given contact id. A
     * non-positive bizId or blank contactId is logged and ignored, and no matching customer ends
     * the call with a log entry.
     */
    public void updateLeadsToFollowed(Long bizId, String contactId) {
        log.info("updateLeadsToFollowed,bizId:{},contactId:{}", bizId, contactId);
        if (bizId <= 0) {
            log.warn("bizId:{}参数不合法", bizId);
            return;
        }
        if (StringUtils.isBlank(contactId)) {
            log.warn("contactId不能为空");
            return;
        }
        BizTableContext.putBizId(bizId);
        List<Long> customerIds = customerLibMapper.selectIdsByBizIdAndContactId(bizId, contactId);
        if (CollectionUtils.isEmpty(customerIds)) {
            log.info("根据bizId:{},contactId:{}未查询到记录", bizId, contactId);
            return;
        }
        leadsLibMapper.updateIsFollowedByCustomerId(bizId, customerIds);
        BizTableContext.clear();
    }

    /**
     * Builds the unsaved RawLeadsLib for doAddLeads. It copies same-named request properties, then
     * validates and fills the first stage of the biz (required), channel and market user, area,
     * source type, import ids and the alloc fields chosen from allocRule.
     */
    private RawLeadsLib newRawLeadsLib(Long bizId, Long productLineId, CrmLeadsReq params) {
        // A null, zero or negative creatorId becomes -1. For example, 0 gives -1 and 42 stays 42.
        Long creatorId = !(params.getCreatorId() != null && params.getCreatorId() > 0) ? -1L : params.getCreatorId();
        StageDto stageDto = scrmStageService.getFirstStage(bizId);
        Preconditions.checkArgument(stageDto != null, "初始阶段不存在或已删除。");
        Long stageId = stageDto.getId();

        Long channelId = -1L;
        // Channel and market user default to -1. A positive id must exist or the call fails, and a
        // zero or negative one is stored as -1.
        if (params.getChannelId() != null && params.getChannelId() > 0) {
            ChannelDto channel = scrmChannelService.getById(bizId, params.getChannelId());
            Preconditions.checkArgument(channel != null, "数据渠道不存在或已删除");
            channelId = params.getChannelId();
        }

        Long marketUserId = -1L;
        if (params.getMarketUserId() != null && params.getMarketUserId() > 0) {
            UserSimpleInfo user = scrmUserService.getById(params.getMarketUserId());
            Preconditions.checkArgument(user != null, "推广人不存在或已删除");
            marketUserId = params.getMarketUserId();
        }

        String areaId = params.getAreaId();
        if (StringUtils.isBlank(areaId)) {
            // Without an area id, one is derived from the mobile. A blank result or one not 6
            // characters long is stored as null, while an explicit areaId must resolve to a name
            // or the call fails.
            areaId = areaService.getIdByMobile(params.getMobile());
            if (StringUtils.isBlank(areaId)) {
                areaId = null;
            } else if (areaId.length() != 6) {
                log.info("unknown area, mobile:{}, areaId:{}", params.getMobile(), areaId);
                areaId = null;
            }
        } else {
            String name = areaService.getName(areaId);
            Preconditions.checkArgument(StringUtils.isNotBlank(name), "Invalid areaId: " + areaId);
        }

        RawLeadsLib rawLeadsLib = new RawLeadsLib();
        // Copying happens first, so the explicit setters below win over same-named request fields.
        BeanUtils.copyProperties(params, rawLeadsLib);
        rawLeadsLib.setNum(idGen.getNum());
        rawLeadsLib.setBizId(bizId);
        rawLeadsLib.setCorpId(params.getCorpId());
        rawLeadsLib.setProductLineId(productLineId);
        rawLeadsLib.setChannelId(channelId);
        rawLeadsLib.setMarketUserId(marketUserId);
        rawLeadsLib.setStageId(stageId);
        rawLeadsLib.setAreaId(areaId);

        Integer sourceType = params.getSourceType();
        // A missing source type is stored as API; import task and subtask ids are -1 since no
        // import task is involved.
        rawLeadsLib.setSourceType(sourceType == null ? SourceType.API.getValue() : sourceType);

        rawLeadsLib.setImportTaskId(-1L);
        rawLeadsLib.setImportSubTaskId(-1L);
        rawLeadsLib.setImportUserId(creatorId);
        Date now = new Date();
        // CUSTOMER_SERVICE records -1 as allocator and sets processSource. PRIVATE, DEPARTMENT and
        // PUBLIC record the creator and their target. INNER_SYSTEM and any other rule reach the
        // default branch and get no alloc fields.
        RawLeadsAllocRule allocRule = RawLeadsAllocRule.getType(params.getAllocRule());
        switch (allocRule) {
            case CUSTOMER_SERVICE:
                rawLeadsLib.setAllocType(AllocType.CUSTOMER_SERVICE.getValue());
                rawLeadsLib.setAllocById(-1L);
                rawLeadsLib.setAllocTime(now);
                rawLeadsLib.setProcessSource(RawLeadsProcessSource.CUSTOMER_ALLOC.getType());
                break;
            case PRIVATE:
                rawLeadsLib.setAllocType(AllocType.PRIVATE.getValue());
                rawLeadsLib.setAllocById(creatorId);
                rawLeadsLib.setAllocToUserId(params.getAllocUserId());
                rawLeadsLib.setAllocTime(now);
                break;
            case DEPARTMENT:
                rawLeadsLib.setAllocType(AllocType.DEPARTMENT.getValue());
                rawLeadsLib.setAllocById(creatorId);
                rawLeadsLib.setAllocToDeptId(params.getAllocNodeId());
                rawLeadsLib.setAllocTime(now);
                break;
            case PUBLIC:
                rawLeadsLib.setAllocType(AllocType.PUBLIC.getValue());
                rawLeadsLib.setAllocById(creatorId);
                rawLeadsLib.setAllocTime(now);
                break;
            default:
                break;
        }

        // Only the CUSTOMER_SERVICE case sets processSource, so every other rule ends up with
        // IMPORT.
        if (Objects.isNull(rawLeadsLib.getProcessSource())) {
            rawLeadsLib.setProcessSource(RawLeadsProcessSource.IMPORT.getType());
        }
        rawLeadsLib.setCreateBy(creatorId);
        // A P2 made only of digits is read as epoch milliseconds for createTime; for example, 1000
        // means one second after the epoch. Any other P2, or none, uses the current time.
        if (Objects.nonNull(params.getP2()) && NumberUtils.isDigits(params.getP2())) {
            rawLeadsLib.setCreateTime(new Date(Long.valueOf(params.getP2())));
        } else {
            rawLeadsLib.setCreateTime(now);
        }
        rawLeadsLib.setUpdateBy(creatorId);
        rawLeadsLib.setUpdateTime(now);

        return rawLeadsLib;
    }

    /**
     * Decides whether the rule may proceed given the customer's pool. The shuffle and abandon
     * pools always throw. The public pool allows PRIVATE and DEPARTMENT. The department pool
     * allows PRIVATE only for a user whose node is in getPosterityIds of that department. The
     * private pool allows PRIVATE for a user not already bound. A new lead passes.
     */
    private void isAllowHere(Long bizId, CrmLeadsReq params, WhereDto where) {
        RawLeadsAllocRule allocRule = RawLeadsAllocRule.getType(params.getAllocRule());
        WhereIs whereIs = where.getWhereIs();
        Set<Long> nodeIds = null;
        Set<Long> bindings = null;
        switch (whereIs) {
            case SHUFFLE_LIB:
                throw new IllegalArgumentException("该客户已经在待分配库");
            case ABANDON_LIB:
                throw new IllegalArgumentException("该客户已经被丢进了废弃库");
            case PUBLIC_LIB:
                if (allocRule == RawLeadsAllocRule.PRIVATE || allocRule == RawLeadsAllocRule.DEPARTMENT) {
                    log.info("客户在公海，但是允许排重进入部门公海或个人库。mobile={}", params.getMobile());
                } else {
                    throw new IllegalArgumentException("该客户已经在公海");
                }
                return;
            case DEPT_LIB:
                if (allocRule == RawLeadsAllocRule.PRIVATE) {
                    Long nodeId = where.getDeptLib().getDeptId();
                    nodeIds = nodeService.getPosterityIds(nodeId, bizId);
                    UserSimpleInfo user = scrmUserService.getById(params.getAllocUserId());
                    if (nodeIds.contains(user.getNodeId())) {
                        return;
                    }
                }
                throw new IllegalArgumentException("该客户已经被绑定到部门库");
            case PRIVATE_LIB:
                if (allocRule == RawLeadsAllocRule.PRIVATE) {
                    bindings = where.getBindings().stream().map(LeadsBindingInfo::getBindingUserId).collect(Collectors.toSet());
                    if (bindings.contains(params.getAllocUserId())) {
                        throw new IllegalArgumentException("该客户已被你绑定");
                    }
                    return;
                }
                throw new IllegalArgumentException("该客户已被绑定到个人库");
            default:
                break;
        }
    }

    /**
     * Persists and allocates the lead built by doAddLeads. It saves or updates the customer and
     * lead, saves the tags, runs the allocator for the rule and deletes rows from the pools the
     * lead left. It then inserts the raw lead for a new lead, or updates alloc info and lead
     * status for an existing one. Later steps read where.getLeads() and
     * rawLeadsLib.getLeadsLibId(), so they depend on the two save calls coming first.
     */
    private void saveAndAlloc(CrmLeadsReq params, RawLeadsLib rawLeadsLib, WhereDto where, GuideConf guideConf) {
        log.info("saveAndAlloc。params={},record={},where={}", params, rawLeadsLib, where);
        StopWatchDto timer = new StopWatchDto("saveAndAllocTimer", true, log);
        Integer sourceType = params.getSourceType();
        String moduleType = null;
        // Only API-sourced leads pass a moduleType to the save calls; every other source passes
        // null.
        if (sourceType != null && sourceType == SourceType.API.getValue()) {
            moduleType = ModuleType.API.getCode();
        }
        rawLeadsLib.setCoverFieldValue(params.getCoverFieldValue());
        timer.start("saveOrUpdateCustomer");
        rawLeadsImportService.saveOrUpdateCustomer(rawLeadsLib, where, moduleType);
        timer.stop();

        // mobile1 is blanked when another customer already owns it. The check runs after the
        // customer save so the current customer's id can be excluded.
        if (StringUtils.isNotEmpty(rawLeadsLib.getMobile1())) {
            timer.start("countByMobileNeqCustomerId");
            int count = customerLibMapper.countByMobileNeqCustomerId(rawLeadsLib.getBizId(),
                    rawLeadsLib.getMobile1(), rawLeadsLib.getCustomerId());
            timer.stop();
            if (count > 0) {
                rawLeadsLib.setMobile1("");
            }
        }
        timer.start("saveOrUpdateLeads");
        LeadsLib addedLeads = rawLeadsImportService.saveOrUpdateLeads(rawLeadsLib, where, moduleType);
        // Auto-created tag ids reported by the saved lead are appended to the request tag list,
        // creating the list if needed, before tags are saved.
        List<String> tagIds = params.getTagIds();
        List<String> autoCreateTagIds = addedLeads.getAutoCreateTagIds();
        if (CollectionUtils.isNotEmpty(autoCreateTagIds)) {
            if (CollectionUtils.isEmpty(tagIds)) {
                tagIds = Lists.newArrayList();
            }
            tagIds.addAll(autoCreateTagIds);
            params.setTagIds(tagIds);
        }
        timer.stop();
        timer.start("saveTags");
        leadsTagService.saveTags(where.getLeads().getId(), params.getTagIds(), null, CustomerFollowType.MOD_TAG.getValue());
        timer.stop();

        RawLeadsAllocRule allocRule = RawLeadsAllocRule.getType(params.getAllocRule());
        Integer leadsStatus = null;
        log.info("saveAndAllocmobile:{},allocRule:{}", params.getMobile(), allocRule);
        switch (allocRule) {
            case CUSTOMER_SERVICE:
                // Without the shuffle flag the lead goes straight to AUTO_ALLOC; with it, the
                // shuffle rules decide and may leave the lead untouched.
                if (guideConf.getNeedShuffle() == null || guideConf.getNeedShuffle() == 0) {
                    log.info("该企业未开启客服清洗功能，直接交给系统自动分配。mobile={}", rawLeadsLib.getMobile());
                    timer.start("allocSystem");
                    allocSystem(rawLeadsLib, where.getLeads());
                    timer.stop();
                } else {
                    timer.start("allocShuffle");
                    allocShuffle(rawLeadsLib, where.getLeads(), params.getTagIds());
                    timer.stop();
                }

                // Only this branch pushes the raw lead itself to leadsToEsServiceImp, as an INSERT
                // model.
                LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
                leadsToEsModel.setBizId(rawLeadsLib.getBizId());
                leadsToEsServiceImp.convertRawToUpdateModel(Collections.singletonList(rawLeadsLib), leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);
                leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
                // newRawLeadsLib already gave this rule an allocType, so the status is read from
                // the lead object, which allocSystem may just have set to AUTO_ALLOC.
                if (rawLeadsLib.getAllocType() != null) {
                    leadsStatus = where.getLeads().getStatus();
                }
                break;
            case PRIVATE:
                timer.start("allocPrivate");
                allocPrivate(rawLeadsLib, where, params);
                timer.stop();
                leadsStatus = LeadsStatus.PRIVATE.getValue();
                break;
            case DEPARTMENT:
                timer.start("allocDepartment");
                allocDepartment(rawLeadsLib, where);
                timer.stop();
                leadsStatus = LeadsStatus.DEPARTMENT.getValue();
                break;
            case PUBLIC:
                // Only a new lead or one in the abandon pool goes to the public pool; an
                // abandon-pool lead is marked as coming from ABANDON_LIB. A lead in any other pool
                // keeps leadsStatus null and gets no status update below.
                int fromLeadsType = LeadsType.LEADS.getValue();
                boolean allocToPublic = false;
                if (where.getWhereIs() == WhereIs.NEW_LEADS) {
                    allocToPublic = true;
                } else if (where.getWhereIs() == WhereIs.ABANDON_LIB) {
                    allocToPublic = true;
                    fromLeadsType = LeadsType.ABANDON_LIB.getValue();
                }
                if (allocToPublic) {
                    timer.start("allocPublic");
                    allocPublic(rawLeadsLib, fromLeadsType);
                    timer.stop();
                    leadsStatus = LeadsStatus.ALLOC_FINISH.getValue();
                }
                break;
            default:
                break;
        }

        boolean isNeedDeleteEsData = false;
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(rawLeadsLib.getBizId());
        // Whatever the rule, any abandon, department or public row found earlier is deleted and
        // its removal queued in one model. That model is pushed once, and only if something was
        // deleted.
        if (where.getAbandonLib() != null) {
            timer.start("deleteAbandon");
            abandonLibMapper.deleteById(where.getAbandonLib().getId());
            timer.stop();
            log.info("mobile:{},删除废弃库中记录id:{}", rawLeadsLib.getMobile(), where.getAbandonLib().getId());
            isNeedDeleteEsData = true;
            leadsToEsServiceImp.convertAbandonToDeleteModel(Collections.singletonList(where.getAbandonLib()), leadsToEsModel);
        }
        if (where.getDeptLib() != null) {
            timer.start("deleteDeptLib");
            deptLibMapper.deleteById(where.getDeptLib().getId());
            timer.stop();
            log.info("mobile:{},删除部门库中记录id:{}", rawLeadsLib.getMobile(), where.getDeptLib().getId());
            isNeedDeleteEsData = true;
            leadsToEsServiceImp.convertDeptToDeleteModel(Collections.singletonList(where.getDeptLib()), leadsToEsModel);
        }
        if (where.getPublicLib() != null) {
            timer.start("deletePublicLib");
            publicLibMapper.deleteById(where.getPublicLib().getId());
            timer.stop();
            log.info("mobile:{},删除公海中记录id:{}", rawLeadsLib.getMobile(), where.getPublicLib().getId());
            isNeedDeleteEsData = true;
            leadsToEsServiceImp.convertPublicToDeleteModel(Collections.singletonList(where.getPublicLib()), leadsToEsModel);
        }
        if (isNeedDeleteEsData) {
            log.info("delete es data bizId:{}, leadsToEsModel:{}", rawLeadsLib.getBizId(), leadsToEsModel);
            leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
        }


        log.info("mobile:{},leadsStatus:{}", params.getMobile(), leadsStatus);
        
        // A new lead gets its raw lead inserted with the alloc fields set above. The extension
        // save is best effort, and its failure is only logged.
        if (where.getWhereIs() == WhereIs.NEW_LEADS) {
            timer.start("insertRawLeadsLib");
            rawLeadsLibMapper.insert(rawLeadsLib);
            timer.stop();
            try {
                timer.start("saveLeadsExtension");
                leadsBusinessExtensionService.saveLeadsExtension(rawLeadsLib);
                timer.stop();
            } catch (Exception e) {
                log.error("save leads extension error: ", e);
            }
        } else {
            log.info("开始准备更新线索mobile:{},productLineId:{}的allocType为:{}", rawLeadsLib.getMobile(),
                    rawLeadsLib.getProductLineId(), rawLeadsLib.getAllocType());
            LeadsLib leadsLib = where.getLeads();
            log.info("mobile:{},leadsLib:{}", params.getMobile(), leadsLib);
            // An existing lead gets alloc info and status updated only when an allocator produced
            // a status, keyed by lead id and product line.
            if (leadsLib != null && leadsStatus != null) {
                timer.start("updateAllocInfo");
                rawLeadsLibMapper.updateAllocInfo(rawLeadsLib.getAllocToUserId(),
                        rawLeadsLib.getAllocToDeptId(), rawLeadsLib.getAllocType(),
                        where.getLeads().getId(), rawLeadsLib.getProductLineId(), rawLeadsLib.getProcessSource());
                timer.stop();
                timer.start("updateStatus");
                leadsLibMapper.updateStatus(leadsLib.getBizId(), Collections.singletonList(leadsLib.getId()), leadsStatus);
                timer.stop();

                log.info("更新leadsId:{}的status为:{}", leadsLib.getId(), leadsStatus);
            }
        }
        timer.print();
    }

    /**
     * 分配私有
     */
    private void allocPrivate(RawLeadsLib rawLeadsLib, WhereDto where, CrmLeadsReq param) {
        // The target library is TEMP_LIB by default and PRIVATE_LIB for the PRI_LIB target type.
        // It becomes CONTRACT_LIB whenever fullAmountCustomerType is TO_DEALED_LIB; that check
        // comes last, so it wins.
        Integer leadsTypeValue = LeadsType.TEMP_LIB.getValue();
        if (Objects.nonNull(param.getAllocTargetCustomerType())
                && param.getAllocTargetCustomerType() == AllocTargetCustomerTypeEnum.PRI_LIB.getValue()) {
            leadsTypeValue = LeadsType.PRIVATE_LIB.getValue();
        }

        if (Objects.nonNull(param.getFullAmountCustomerType())
                && param.getFullAmountCustomerType() == FullAmountCustomerTypeEnum.TO_DEALED_LIB.getValue()) {
            leadsTypeValue = LeadsType.CONTRACT_LIB.getValue();
        }
        // Capacity and target settings from the request are passed on so transferService.binding
        // sees the same limits that validateTempCapacity used.
        BindingReqDto binding = BindingReqDto.builder()
                .leadsIdList(Collections.singletonList(rawLeadsLib.getLeadsLibId()))
                .toBindingUserId(rawLeadsLib.getAllocToUserId()).fromLeadsType(LeadsType.LEADS.getValue())
                .toLeadsType(leadsTypeValue)
                .validateRecycle(false)
                .sourceType(SourceType.getType(param.getSourceType()))
                .operatorType(OperatorType.ALLOC)
                .libCapacityLimited(param.getLibCapacityLimited())
                .allocTargetCustomerType(param.getAllocTargetCustomerType())
                .fullAmountCustomerType(param.getFullAmountCustomerType())
                .build();
        // The source library follows the pool the lead is in; any other where keeps LEADS.
        if (where.getWhereIs() == WhereIs.PUBLIC_LIB) {
            binding.setFromLeadsType(LeadsType.PUBLIC_LIB.getValue());
        }
        if (where.getWhereIs() == WhereIs.DEPT_LIB) {
            binding.setFromLeadsType(LeadsType.DEPT_LIB.getValue());
        }
        if (where.getWhereIs() == WhereIs.ABANDON_LIB) {
            binding.setFromLeadsType(LeadsType.ABANDON_LIB.getValue());
        }
        // The binding runs as operator -1 rather than as the request's creator.
        CurrentUserInfo currentUser = new CurrentUserInfo();
        currentUser.setId(-1L);
        currentUser.setBizId(rawLeadsLib.getBizId());
        currentUser.setCorpId(rawLeadsLib.getCorpId());
        transferService.binding(binding, currentUser);
    }

    /**
     * Blank-insensitive equality: two blanks (null, empty or whitespace) are equal, one blank is
     * not, and otherwise String.equals decides. For example, null against a single space is true,
     * while a against a-with-trailing-space is false.
     */
    private boolean isEquals(String before, String after) {
        if (StringUtils.isAllBlank(before, after)) {
            return true;
        }
        if (StringUtils.isAnyBlank(before, after)) {
            return false;
        }
        return before.equals(after);
    }

    /**
     * 分配部门公海
     */
    private void allocDepartment(RawLeadsLib rawLeadsLib, WhereDto where) {
        // Binds the lead to the raw lead's allocToDeptId with createBy as operator. The source
        // type is PUBLIC_LIB when the lead is in the public pool and LEADS otherwise.
        BindingToDeptLibReqDto binding = new BindingToDeptLibReqDto();
        binding.setLeadsIds(Collections.singletonList(rawLeadsLib.getLeadsLibId()));
        binding.setToDeptId(rawLeadsLib.getAllocToDeptId());
        binding.setBizId(rawLeadsLib.getBizId());
        if (where.getWhereIs() == WhereIs.PUBLIC_LIB) {
            binding.setFromLeadsType(LeadsType.PUBLIC_LIB.getValue());
        } else {
            binding.setFromLeadsType(LeadsType.LEADS.getValue());
        }
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(rawLeadsLib.getCreateBy());
        user.setBizId(rawLeadsLib.getBizId());
        user.setCorpId(rawLeadsLib.getCorpId());
        transferService.bindToDeptLib(binding, user);
    }

    /**
     * 分配公海
     *
     * @param rawLeadsLib 线索表
     * @param fromLibType 来自哪个库
     */
    private void allocPublic(RawLeadsLib rawLeadsLib, int fromLibType) {
        // Inserts a new public-pool row with a fresh num and the given source type. Its insert is
        // queued together with any abandon-row deletes so one push covers both.
        PublicLib publicLib = new PublicLib();
        publicLib.setNum(idGen.getNum());
        publicLib.setBizId(rawLeadsLib.getBizId());
        publicLib.setCorpId(rawLeadsLib.getCorpId());
        publicLib.setFromLibType(fromLibType);
        publicLib.setLeadsId(rawLeadsLib.getLeadsLibId());
        publicLib.setCreateBy(rawLeadsLib.getCreateBy());
        publicLib.setCreateTime(new Date());
        publicLib.setUpdateBy(rawLeadsLib.getUpdateBy());
        publicLib.setUpdateTime(new Date());

        publicLibMapper.insert(publicLib);

        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(rawLeadsLib.getBizId());
        leadsToEsServiceImp.convertPublicToUpdateModel(Collections.singletonList(publicLib), leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);
        // 当前存在的废弃库, 公海中同时存在一条数据的情况, 只要有废弃数据把数据从废弃库删除
        if (fromLibType == LeadsType.ABANDON_LIB.getValue()) {
            // Deleting by biz and lead id removes every abandon row of the lead, not only the one
            // WhereDto found.
            List<AbandonLib> list = abandonLibMapper.selectList(Wrappers.<AbandonLib>query()
                    .eq("biz_id", rawLeadsLib.getBizId()).eq("leads_id", rawLeadsLib.getLeadsLibId()));
            if (CollectionUtils.isNotEmpty(list)) {
                List<Long> ids = list.stream().map(AbandonLib::getId).collect(Collectors.toList());
                abandonLibMapper.deleteBatchIds(ids);
                log.info("客户 {} 从废弃库中移除, ids:{}", rawLeadsLib.getMobile(), ids);
                leadsToEsServiceImp.convertAbandonToDeleteModel(list, leadsToEsModel);
            }
        }
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
    }

    /**
     * 分配系统自动分配
     *
     * @param rawLeadsLib 原始线索
     * @param leadsLib    正式线索
     */
    private void allocSystem(RawLeadsLib rawLeadsLib, LeadsLib leadsLib) {
        // Writes AUTO_ALLOC status to the lead row at once. The raw lead's allocType and allocTime
        // are set only in memory here and saved later by saveAndAlloc.
        log.info("客户 {} 设置为系统自动分配, leadsLib.id={}", rawLeadsLib.getMobile(), leadsLib.getId());
        // 加入到待分配库
        leadsLib.setStatus(LeadsStatus.AUTO_ALLOC.getValue());
        leadsLibMapper.updateById(leadsLib);

        rawLeadsLib.setAllocType(AllocType.AUTO_ALLOC.getValue());
        rawLeadsLib.setAllocTime(new Date());
    }

    // 按匹配到的清洗规则处理线索，未匹配时线索留在未处理的线索中
    private void allocShuffle(RawLeadsLib rawLeadsLib, LeadsLib leadsLib, List<String> tagIds) {
        // The current tag ids are passed so the shuffle rules can match on tags as well as on the
        // lead.
        ShuffleRuleMatchResult result = ruleMatchService.matchShuffleRules(rawLeadsLib.getBizId(), leadsLib, tagIds);
        log.info("该企业开启了客服清洗功能，清洗规则: {}", result);
        if (result == null) {
            log.warn("未找到可用的清洗规则");
            return;
        }
        // Option 0 leaves the lead unprocessed, 1 hands it to allocSystem and 2 picks a cleaning
        // user at random. Any other value, like a null result, only logs.
        int option = result.getOption();
        Long ruleId = result.getRuleId();

        switch (option) {
            case 0:
                log.warn("未匹配到任何符合条件的清洗策略，线索将留存在未处理的线索中。mobile={}", rawLeadsLib.getMobile());
                break;
            case 1:
                log.info("清洗规则设置为系统自动分配，ruleId={}", ruleId);
                allocSystem(rawLeadsLib, leadsLib);
                break;
            case 2:
                log.info("客户 {} 将交给客服进行清洗, rule={}", rawLeadsLib.getMobile(), result);
                allocRandomShuffle(rawLeadsLib, result);
                break;
            default:
                log.warn("未知的清洗规则, ruleId={}, option={}", result.getRuleId(), result.getOption());
                break;
        }
    }

    /**
     * 对请求参数填充渠道配置
     *
     * @param req         用户请求
     * @param allocRules  渠道分配规则
     * @param bizId       商户id
     */
    public void fillingConfigRule(CrmLeadsReq req, LeadsChannelAllocRules allocRules, Long bizId) {
        // 渠道配置了系统自动分配
        if (allocRules.getHandleType() == HandleTypeEnum.TO_SYSTEM.getValue() || allocRules.getHandleType() == HandleTypeEnum.TO_LEADS_CLEAN.getValue()) {
            // TO_SYSTEM and TO_LEADS_CLEAN discard any requested alloc user and force
            // CUSTOMER_SERVICE; no other channel setting is applied.
            req.setAllocUserId(null);
            req.setAllocRule(RawLeadsAllocRule.CUSTOMER_SERVICE.getValue());
            return;
        }

        // May replace allocUserId from the customer's wework contact, so it must run before the
        // null-user check below.
        allocQwUser(req, allocRules, bizId);

        if (Objects.nonNull(allocRules.getLibCapacityLimited())) {
            req.setLibCapacityLimited(allocRules.getLibCapacityLimited());
        }

        // 渠道未配置分配人，默认系统自动分配
        if (Objects.isNull(req.getAllocUserId())) {
            req.setAllocRule(RawLeadsAllocRule.CUSTOMER_SERVICE.getValue());
            return;
        }
        // A trade amount chooses between PRIVATE with the channel's fullAmountCustomerType and the
        // target-type step below. It picks PRIVATE when the order-amount config is missing or off,
        // or when the amount reaches orderFlushAmount times 10000. For example, 3 gives 30000, so
        // 30000 qualifies and 29999 does not.
        if (Objects.nonNull(req.getTradeAmount())) {
            OrderAmountConf sysConfig = sysConfigService.getOrderAmountConf(bizId);
            if (Objects.isNull(sysConfig) || !YnEnum.YES.getValue().equals(sysConfig.getIsOpen())) {
                req.setFullAmountCustomerType(allocRules.getFullAmountCustomerType());
                req.setAllocRule(RawLeadsAllocRule.PRIVATE.getValue());
                return;
            }
            if ((sysConfig.getOrderFlushAmount()  * 10000L) <= req.getTradeAmount()) {
                req.setFullAmountCustomerType(allocRules.getFullAmountCustomerType());
                req.setAllocRule(RawLeadsAllocRule.PRIVATE.getValue());
                return;
            }
            // Below the threshold the rule is cleared. The target-type step below may set PRIVATE;
            // if it does not, validateAllocRule sets PRIVATE from the alloc user.
            req.setAllocRule(null);
        }

        // A channel target type makes the allocation PRIVATE and hands the target type to
        // validateTempCapacity and allocPrivate.
        if (Objects.nonNull(allocRules.getAllocTargetCustomerType()) && Objects.nonNull(req.getAllocUserId())) {
            req.setAllocRule(RawLeadsAllocRule.PRIVATE.getValue());
            req.setAllocTargetCustomerType(allocRules.getAllocTargetCustomerType());
        }
    }

    /**
     * Appends a FieldUpdateInfo named after the field and returns true when the value really
     * changes to a non-blank one. Equal values (blank-insensitive) or a blank new value return
     * false and add nothing. Example: Ann to Bob adds before Ann and after Bob, while Ann to an
     * empty value adds nothing.
     */
    boolean isUpdated(LeadsFieldSysEnum field, String before, String after, List<FieldUpdateInfo> save) {
        if (isEquals(before, after)) {
            log.info("无需记录更新记录: before:{};after:{}", before, after);
            return false;
        }
        if (StringUtils.isBlank(after)) {
            log.info("无需记录更新记录: before:{};after:{}", before, after);
            return false;
        }
        FieldUpdateInfo update = new FieldUpdateInfo();
        update.setName(field.getName());
        update.setBefore(StringUtils.isNotBlank(before) ? before : "");
        update.setAfter(StringUtils.isNotBlank(after) ? after : "");
        save.add(update);
        return true;
    }

    /**
     * Applies only to TO_WECHAT channels with DYNAMIC_FORM_SYNC sources. It clears the requested
     * alloc user and tries to replace it with the CRM user behind the wework member who added the
     * customer, following mobile to customerNum to contact id to member list. A missing link
     * leaves allocUserId null. LATEST takes the first list entry and EARLIEST the last, so the
     * choice follows the order getContactAddUser returns; any other addQwUserType picks nobody.
     */
    private void allocQwUser(CrmLeadsReq req, LeadsChannelAllocRules allocRules, Long bizId) {
        if(allocRules.getHandleType() == HandleTypeEnum.TO_WECHAT.getValue() && req.getSourceType() == SourceType.DYNAMIC_FORM_SYNC.getValue()) {
            // 分配给客户所添加的企微成员对应的用户
            req.setAllocUserId(null);
            log.info("alloc qw user allocRules: {}, crm leads: {}", allocRules, req);
            Integer addQwUserType = allocRules.getAddQwUserType();
            String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, req.getMobile());
            String contactId = ccCustomerNumService.getWeworkContactId(bizId, customerNum);
            if (StringUtils.isEmpty(contactId)) {
                log.info("not bind contactId, mobile: {}", req.getMobile());
                return;
            }
            List<String> weworkUserIds = scrmUserService.getContactAddUser(bizId, contactId);
            if (CollectionUtils.isEmpty(weworkUserIds)) {
                log.info("customerNum: {}, contactId: {}, bind weworkUserIds is not", customerNum, contactId);
                return;
            }
            String weworkUserId = null;
            if (addQwUserType == AddQwUserType.LATEST.getValue()) {
                weworkUserId = weworkUserIds.get(0);
            } else if (addQwUserType == AddQwUserType.EARLIEST.getValue()) {
                weworkUserId = weworkUserIds.get(weworkUserIds.size() - 1);
            }
            log.info("bind weworkUserId : {}", weworkUserId);
            if (StringUtils.isNotBlank(weworkUserId)) {
                Long userId = scrmUserService.getUserIdByWeworkUserId(bizId, weworkUserId);
                if (userId != null) {
                    req.setAllocUserId(userId);
                    log.info("alloc userId: {}", userId);
                }
            }
        }
    }

    /**
     * Picks a cleaning user from the rule's user list and records them as allocById; an empty list
     * does nothing. Math.random() is below 1, so the index stays in range: with 3 users, 0.99
     * gives index 2.
     */
    private void allocRandomShuffle(RawLeadsLib rawLeadsLib, ShuffleRuleMatchResult result) {
        Long ruleId = result.getRuleId();
        List<Long> userIds = result.getUserIds();
        if (CollectionUtils.isEmpty(userIds)) {
            log.warn("清洗人ID为空，ruleId={}", result.getRuleId());
            return;
        }
        double rand = Math.random();
        int index = (int) (rand * userIds.size());
        Long userId = userIds.get(index);
        log.info("分配客服, mobile={}, ruleId={}, userId={}", rawLeadsLib.getMobile(), ruleId, userId);
        rawLeadsLib.setAllocById(userId);
    }
}
