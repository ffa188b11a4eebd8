/*
 * Merges two sales leads of the current tenant into one, keeps the customer center in step, and
 * records each merge as a searchable log. mergeLeads drives the flow. mergeCheck validates the
 * request and fills it with both leads, their customer rows and mobile-to-customer-number data.
 * buildToAddLeads derives the merged leads from the main one, and doMerge rewrites the database
 * rows, tags, bindings and follow records and writes the log snapshot; customer-center mobiles,
 * follow records, tags, stage and operation logs are updated afterwards. The LeadsMergeReq object
 * carries the shared state between these steps, so each later step reads fields an earlier step
 * set. list and queryMergeListByEs read the logs back from a per-tenant Elasticsearch index,
 * limited to merges created by the caller's managed users.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.enums.AllocType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.enums.YnEnum;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.dal.config.mapper.ProductLineMapper;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsFollowRecord;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.LeadsTag;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.AbandonLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsExtInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsFollowRecordMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTagMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.sal.leads.dto.LeadsMergeLogDto;
import cn.mirevo.crm.sal.leads.dto.LeadsSnapshotDto;
import cn.mirevo.crm.sal.leads.dto.req.LeadsMergeLogListReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsMergeReq;
import cn.mirevo.crm.sal.leads.service.LeadsExtInfoService;
import cn.mirevo.crm.sal.leads.service.LeadsMergeService;
import cn.mirevo.customer.center.dto.req.IdAndNameDto;
import cn.mirevo.customer.center.dto.req.ModMobileReq;
import cn.mirevo.customer.center.dto.req.QueryOrderListReq;
import cn.mirevo.customer.center.dto.req.follow.CsFieldUpdateInfo;
import cn.mirevo.customer.center.dto.req.follow.CsTag;
import cn.mirevo.customer.center.dto.req.follow.FollowReq;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;
import cn.mirevo.customer.center.dto.req.follow.LeadTransferDto;
import cn.mirevo.customer.center.dto.req.follow.LeadsInfoDto;
import cn.mirevo.customer.center.dto.req.follow.TagInfoDto;
import cn.mirevo.customer.center.dto.resp.OrderListResp;
import cn.mirevo.customer.center.dto.resp.PageOrderListResp;
import cn.mirevo.customer.center.enums.CustomerFollowType;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerFollowRecordService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.customer.center.service.CcCustomerStageService;
import cn.mirevo.customer.center.service.CcCustomerTagService;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmTagService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring service behind LeadsMergeService; it keeps no per-call state in fields, and everything
 * one merge needs travels in the LeadsMergeReq passed between the private steps.
 */
@Service
public class LeadsMergeServiceImpl implements LeadsMergeService {

    private static final Logger log = LoggerFactory.getLogger(LeadsMergeServiceImpl.class);

    /**
     * Used to turn a user number into an id for the list filter and to load the operator for
     * binding logs; batch user details come from userService instead.
     */
    @Autowired
    private ScrmUserService scrmUserService;

    /**
     * Base name of the merge-log index; both the write and the search append "_" and the tenant
     * bizId, so each tenant's logs live in their own index.
     */
    @Value("${scrm.elasticsearch.leadsMergeIndex}")
    private String index;

    @Autowired
    private RestHighLevelClient restHighLevelClient;

    @Autowired
    private CcCustomerOrderService customerOrderService;

    @Autowired
    private LeadsLibMapper leadsLibMapper;

    @Autowired
    private CustomerLibMapper customerLibMapper;

    @Autowired
    private CcCustomerFollowRecordService ccCustomerFollowRecordService;

    @Autowired
    private ScrmTagService scrmTagService;

    @Autowired
    private LeadsTagMapper leadsTagMapper;

    @Autowired
    private ProductLineMapper productLineMapper;

    @Autowired
    private CcCustomerNumService ccCustomerNumService;

    @Autowired
    private CcCustomerEventService ccCustomerEventService;

    @Autowired
    private CcCustomerDetailService customerDetailService;

    @Autowired
    private LeadsFollowRecordMapper leadsFollowRecordMapper;

    @Autowired
    private RawLeadsLibMapper rawLeadsLibMapper;

    @Autowired
    private PublicLibMapper publicLibMapper;

    @Autowired
    private PublicLibMapper deptLibMapper;

    @Autowired
    private AbandonLibMapper abandonLibMapper;

    /**
     * Used only to delete the extended info row of the leads that is merged away.
     */
    @Autowired
    private LeadsExtInfoMapper leadsExtInfoMapper;

    /**
     * Placed between the old and new tag names in the view content of a tag-change follow record.
     */
    private static final String MID_SEPARATOR = " -> ";

    /**
     * Joins bound user ids and names in snapshots and splits the target leads' allocUserIds
     * string.
     */
    private static final String ARRAY_SEPARATOR = ",";

    /**
     * Ends the single line of tag-change view content.
     */
    private static final String CHANGE_ROW = "\n";

    @Autowired
    private AreaService areaService;

    @Autowired
    private ScrmChannelService scrmChannelService;

    @Autowired
    private ScrmUserService userService;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Autowired
    private LeadsBindingInfoMapper leadsBindingInfoMapper;

    @Autowired
    private CcCustomerTagService ccCustomerTagService;

    @Autowired
    private CcCustomerStageService ccCustomerStageService;

    @Autowired
    private LeadsExtInfoService leadsExtInfoService;

    /**
     * Returns YES both when no merge check is requested and when the check passes; a failed check
     * surfaces as the IllegalArgumentException from Preconditions with the already-merged message,
     * never as a NO value.
     */
    @Override
    public Integer checkLeadsHasMerged(LeadsMergeReq leadsMergeReq) {
        log.info("mergeLeadsInfo:leadsMergeReq:{}", JSON.toJSONString(leadsMergeReq));
        Integer isMergeLeads = leadsMergeReq.getIsLeadsMerge();
        // A missing flag or a NO flag skips the lookup entirely.
        if (Objects.isNull(isMergeLeads) || isMergeLeads.equals(YnEnum.NO.getValue())) {
            return YnEnum.YES.getValue();
        }

        Preconditions.checkArgument(StringUtils.isNotBlank(leadsMergeReq.getCustomerNum()),
            "抱歉，该线索已被合并，如有疑问请咨询管理员。");
        String customerNum = leadsMergeReq.getCustomerNum();
        // doMerge deletes the customer row of the leads merged away, so finding no row for this
        // number is reported as already merged. Example: number C1 with a blank query mobile
        // matches on customer_num only; with mobile M both must match on the same row.
        QueryWrapper<CustomerLib> queryWrapper = Wrappers.<CustomerLib>query()
            .eq("customer_num", customerNum);
        if (StringUtils.isNotBlank(leadsMergeReq.getQueryMobile())) {
            queryWrapper.eq("mobile", leadsMergeReq.getQueryMobile());
        }
        List<CustomerLib> customerLibList = customerLibMapper.selectList(queryWrapper);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(customerLibList),
            "抱歉，该线索已被合并，如有疑问请咨询管理员。");
        return YnEnum.YES.getValue();

    }

    /**
     * Requires a page object because queryMergeListByEs writes the total hit count back into it.
     */
    @Override
    public List<LeadsMergeLogDto> list(LeadsMergeLogListReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (req.getPageDto() == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "分页参数不能为空");
        }
        try {
            // Pauses 100 ms before searching; an interruption is only logged and the query still
            // runs.
            Thread.sleep(100);
        } catch (Exception e) {
            log.error("es 没有查出数据");
        }
        Long opUserId = null;
        // The operator filter arrives as a user number and is turned into the internal id; a blank
        // value leaves it off, so only the managed-user restriction applies.
        if (StringUtils.isNotEmpty(req.getOpUserId())) {
            opUserId = scrmUserService.getIdByNum(req.getOpUserId());
        }
        // Only merges created by these users can appear in the result.
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        return this.queryMergeListByEs(userInfo.getBizId(), req.getMobile(), opUserId, manageUserIds,
            req.getPageDto());
    }

    /**
     * Runs the whole merge as the current user; an exception in the customer-center steps is
     * logged and rethrown, by which time doMerge has already changed the CRM rows.
     */
    @Override
    public void mergeLeads(LeadsMergeReq leadsMergeReq) {
        Long bizId = LoginUtils.getCurrentUserBizId();
        String corpId = LoginUtils.getCurrentUserCorpId();
        Long userId = LoginUtils.getCurrentUserId();
        log.info("leads merge param:{}", JSON.toJSONString(leadsMergeReq));
        // Set on the request before mergeCheck because doMerge and its helpers read the tenant id
        // from the request.
        leadsMergeReq.setBizId(bizId);
        // 获取主线索，待合并线索，客户id，客户详情数据 等等
        mergeCheck(leadsMergeReq);

        // Read before doMerge, because doMerge may replace the main customer's number with one
        // found by the merged primary mobile; the earlier value is needed to move the stage
        // afterwards.
        CustomerLib mainCustomerLib = customerLibMapper.selectById(leadsMergeReq.getMainLeads()
            .getCustomerId());
        String oldCustomerNum = mainCustomerLib.getCustomerNum();
        // 构建要保存至DB的 线索
        LeadsLib leadsLib = buildToAddLeads(leadsMergeReq);
        // doMerge
        doMerge(leadsLib, leadsMergeReq);

        // After doMerge the target db leads is the row built by buildToAddLeads, which carries the
        // main leads id and the merged mobiles.
        LeadsLib mainLeads = leadsMergeReq.getMainLeads();
        LeadsLib mergeLeads = leadsMergeReq.getTargetDbLeads();

        // The primary mobile is added even when null, so each list has at least one element;
        // mergeMobileAndWx reads index 0 of the merged list.
        List<String> mainLeadsMobiles = Lists.newArrayList();
        mainLeadsMobiles.add(mainLeads.getMobile());
        if (StringUtils.isNotBlank(mainLeads.getMobile1())) {
            mainLeadsMobiles.add(mainLeads.getMobile1());
        }

        List<String> mergeLeadsMobiles = Lists.newArrayList();
        mergeLeadsMobiles.add(mergeLeads.getMobile());
        if (StringUtils.isNotBlank(mergeLeads.getMobile1())) {
            mergeLeadsMobiles.add(mergeLeads.getMobile1());
        }
        // Set in doMerge to the customer number of the merged primary mobile, or to the main
        // customer's own number when there is none.
        String newCustomerNum = leadsMergeReq.getTargetLeadsCustomerNum();
        String productLineNum = leadsMergeReq.getProductLine();

        // Queried after doMerge has moved or deleted the other leads' tags, so this yields the
        // tags the merged leads now has; the main leads' pre-merge tag ids were captured inside
        // doMerge.
        List<LeadsTag> mergeLeadsTags = this.leadsTagMapper.getByLeasIds(bizId,
            Lists.newArrayList(mainLeads.getId(), leadsMergeReq.getToMergeLeadsId()));

        List<String> mainLeadsTagIds = leadsMergeReq.getMainLeadsTagIds();
        List<String> mergeLeadsTagIds = mergeLeadsTags.stream().map(it -> it.getTagId())
            .collect(Collectors.toList());

        log.info("mainLeadsMobiles: {}, mergeLeadsMobiles: {}, mainLeadsCustomerNum: {}, targetLeads: {}",
            mainLeadsMobiles, mergeLeadsMobiles, newCustomerNum, leadsMergeReq.getTargetLeads());
        try {
            // 手机号合并
            this.mergeMobileAndWx(bizId, mainLeadsMobiles, mergeLeadsMobiles, newCustomerNum);
            // 跟进记录转移
            List<String> oldRelCustomerNums = Lists.newArrayList(leadsMergeReq.getMobileToCustomerNum().values());
            // Every customer number linked to either leads' mobiles other than the surviving one;
            // their follow records and tags are moved onto the surviving number.
            oldRelCustomerNums.remove(newCustomerNum);
            mergeFollowRecord(bizId, newCustomerNum, oldRelCustomerNums);
            // 标签转移
            mergeCustomerCenterTag(bizId, newCustomerNum, oldRelCustomerNums);
            // The stage service is called only when the surviving number differs; example: old C1
            // and new C9 pass C1 as old and C9 as new, while C1 and C1 skip the call.
            if (!Objects.equals(newCustomerNum, oldCustomerNum)) {
                // 阶段更新
                this.updateCustomerStage(bizId, oldCustomerNum, newCustomerNum);
            }

            // 基本信息变更日志记录 姓名，手机号
            this.mergeBaseOpLog(bizId, mainLeadsMobiles, mergeLeadsMobiles, mainLeads.getName(),
                leadsMergeReq.getTargetLeads().getName(), newCustomerNum, productLineNum, userId);

            // Compares the main leads' tags before the merge with the tags after it.
            this.mergeTagOpLog(bizId, corpId, mainLeadsTagIds, mergeLeadsTagIds, newCustomerNum, productLineNum, userId);
            // Both user lists were set by buildAndWriteLeadsMergeLog during doMerge: the main
            // leads' former bound users and the users kept from allocUserIds.
            this.mergeBindOpLog(bizId, leadsMergeReq.getMainBindUsers(), leadsMergeReq.getMergeBindUsers(),
                newCustomerNum, productLineNum, userId);
        } catch (Exception e) {
            log.error("merge record error: ", e);
            throw e;
        }
    }

    /**
     * Applies the merge to the CRM tables and must run after mergeCheck and buildToAddLeads. It
     * removes the other leads and its customer, writes the merged row over the main leads, moves
     * tags, refreshes the main customer, writes the log and bindings, and moves follow records. It
     * sets mainLeadsTagIds, targetDbLeads and targetLeadsCustomerNum on the request for
     * mergeLeads.
     */
    private void doMerge(LeadsLib leadsLib, LeadsMergeReq leadsMergeReq) {
        // mergeCheck only passes when two customer rows match the two leads' customer ids, so a
        // match exists here.
        CustomerLib toMergeCustomerLib = leadsMergeReq.getAllCustomerLib().stream()
            .filter(item -> leadsMergeReq.getToMergeLeads().getCustomerId().equals(item.getId()))
            .findFirst().get();
        if (Objects.isNull(toMergeCustomerLib)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "待合并客户未找到");
        }
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // The other leads, its customer row and its extended info are removed; its tags, bindings
        // and follow records are kept by reassigning them to the main leads id further down.
        this.leadsLibMapper.deleteById(leadsMergeReq.getToMergeLeadsId());
        this.customerLibMapper.deleteById(leadsMergeReq.getToMergeLeads().getCustomerId());
        this.leadsExtInfoMapper.deleteByBizIdAndLeadsId(leadsMergeReq.getBizId(), leadsMergeReq.getToMergeLeadsId());

        // leadsLib was copied from the main leads, so it keeps the main id and this update
        // overwrites the main row with the merged values.
        this.leadsLibMapper.updateById(leadsLib);
        leadsMergeReq.setTargetDbLeads(leadsLib);

        // 合并原标签
        List<LeadsTag> mainLeadsTags = this.leadsTagMapper.getByLeasIds(currentUser.getBizId(),
            Lists.newArrayList(leadsMergeReq.getMainLeadsId()));
        // Stored on the request so mergeLeads can compare these pre-merge tag ids with the tags
        // after the merge.
        List<String> mainTagIds = mainLeadsTags.stream().map(it -> it.getTagId())
            .collect(Collectors.toList());
        leadsMergeReq.setMainLeadsTagIds(mainTagIds);
        List<LeadsTag> leadsTags = this.leadsTagMapper.getByLeasIds(currentUser.getBizId(),
            Lists.newArrayList(leadsMergeReq.getToMergeLeadsId()));

        // A tag the main leads already has is deleted rather than duplicated; every other tag is
        // moved to the main id. Example: main {t1,t2} and other {t2,t3} leave the main leads with
        // t1, t2 and t3.
        for (LeadsTag leadsTag : leadsTags) {
            if (mainTagIds.contains(leadsTag.getTagId())) {
                // 两个线索标签相同重复了，删除当前标签
                this.leadsTagMapper.deleteById(leadsTag.getId());
            } else {
                // 更新标签线索id
                leadsTag.setLeadsId(leadsLib.getId());
                this.leadsTagMapper.updateById(leadsTag);
            }
        }
        // The tag count in the extended info is recomputed once after all tag moves.
        this.leadsExtInfoService.updateTagCount(leadsLib.getBizId(), Lists.newArrayList(leadsLib.getId()));

        // 更新主客户
        LeadsLib mainLeads = leadsMergeReq.getMainLeads();

        // Loaded fresh from the database; its contact fields are then overwritten with the merged
        // values.
        CustomerLib mainCustomerLib = customerLibMapper.selectById(mainLeads.getCustomerId());
        mainCustomerLib.setName(leadsLib.getName());
        mainCustomerLib.setMobile(leadsLib.getMobile());
        mainCustomerLib.setMobile1(leadsLib.getMobile1());
        mainCustomerLib.setAge(leadsLib.getAge());
        mainCustomerLib.setAreaId(leadsLib.getAreaId());
        mainCustomerLib.setQq(leadsLib.getQq());
        mainCustomerLib.setWechat(leadsLib.getWechat());
        mainCustomerLib.setMail(leadsLib.getMail());
        mainCustomerLib.setEducation(leadsLib.getEducation());
        mainCustomerLib.setUpdateTime(new Date());

        // 补充客户关联微信状态
        Optional<CustomerLib> assocWxOpl = leadsMergeReq.getAllCustomerLib().stream()
            .filter(item -> Objects.nonNull(item.getIsAssociateWework()) &&
                Objects.equals(YnEnum.YES.getValue(), item.getIsAssociateWework()))
            .collect(Collectors.toList()).stream()
            .findFirst();
        // Merged mobiles in mobile1-then-mobile order, blanks skipped.
        List<String> newCustomerMobile = Lists.newArrayList();
        if (StringUtils.isNotBlank(leadsLib.getMobile1())) {
            newCustomerMobile.add(leadsLib.getMobile1());
        }
        if (StringUtils.isNotBlank(leadsLib.getMobile())) {
            newCustomerMobile.add(leadsLib.getMobile());
        }
        // Looks up the merged primary mobile only; its result decides the surviving customer
        // number below.
        String customerNumByMobile = ccCustomerNumService.getCustomerNumByMobile(leadsMergeReq.getBizId(),
            leadsLib.getMobile());
        // 关联微信的客户不是主客户且其手机号保留在新线索中时，把关联状态带到主客户上
        if (assocWxOpl.isPresent()) {
            CustomerLib assocWxCl = assocWxOpl.get();
            // Flags are copied only when the associated customer is the removed one and its mobile
            // survived the merge; when the main customer is the associated one it keeps its own
            // flags.
            if (!assocWxCl.getId().equals(mainCustomerLib.getId()) &&
                newCustomerMobile.contains(assocWxCl.getMobile())) {
                mainCustomerLib.setIsAssociateWework(assocWxCl.getIsAssociateWework());
                mainCustomerLib.setIsAssociateOfficial(assocWxCl.getIsAssociateOfficial());
                mainCustomerLib.setIsAssociateMini(assocWxCl.getIsAssociateMini());
                leadsMergeReq.getTargetLeads().setIsAssociateWework(assocWxCl.getIsAssociateWework());
            }
        }

        List<String> mainLeadsMobile = Lists.newArrayList();
        if (StringUtils.isNotBlank(mainLeads.getMobile1())) {
            mainLeadsMobile.add(mainLeads.getMobile1());
        }
        if (StringUtils.isNotBlank(mainLeads.getMobile())) {
            mainLeadsMobile.add(mainLeads.getMobile());
        }

        // The intersection is used only for the log line that follows.
        Collection<String> intersection = CollectionUtils.intersection(mainLeadsMobile,
            newCustomerMobile);

        log.info("合并线索去交集：: intersection{}; mainLeadsMobile:{};newCustomerMobile:{}", JSON.toJSONString(intersection),
            JSON.toJSONString(mainLeadsMobile), JSON.toJSONString(newCustomerMobile));
        // 客户中心已有，直接修改客户
        if (StringUtils.isNotBlank(customerNumByMobile)) {
            // Example: the merged primary mobile already belongs to customer number C9 in the
            // customer center, so the main customer takes C9 and C9 becomes the surviving number;
            // with no match the main customer's own number survives.
            mainCustomerLib.setCustomerNum(customerNumByMobile);
            leadsMergeReq.setTargetLeadsCustomerNum(customerNumByMobile);
        } else {
            leadsMergeReq.setTargetLeadsCustomerNum(mainCustomerLib.getCustomerNum());
        }
        // One update persists the copied fields together with any new number or association flags.
        customerLibMapper.updateById(mainCustomerLib);

        // 记录合并日志并处理绑定关系
        buildAndWriteLeadsMergeLog(leadsMergeReq);
        // Follow records of the removed leads are repointed to the main leads id, one update per
        // record.
        List<LeadsFollowRecord> leadsFollowRecords = leadsFollowRecordMapper.queryAllByLeadsIds(leadsMergeReq.getBizId(),
                Lists.newArrayList(leadsMergeReq.getToMergeLeadsId()));
        for (LeadsFollowRecord leadsFollowRecord : leadsFollowRecords) {
            leadsFollowRecord.setLeadsId(leadsMergeReq.getMainLeadsId());
            this.leadsFollowRecordMapper.updateById(leadsFollowRecord);
        }
        log.info("合并后的customerLib:{}", JSON.toJSONString(mainCustomerLib));
        // 刷新客户中心数据
        modifyCustomerDetail(leadsLib, mainCustomerLib.getCustomerNum(), currentUser);
        // Both calls end up with the surviving number, because the main customer number and
        // targetLeadsCustomerNum were set together above.
        modifyCustomerDetail(leadsMergeReq.getTargetDbLeads(), leadsMergeReq.getTargetLeadsCustomerNum(), currentUser);
    }

    /**
     * 调用更新客户详情
     */
    private void modifyCustomerDetail(LeadsLib leadsLib, String customerNum, CurrentUserInfo currentUser) {
        // 更新客户中心的姓名
        Long channelId = leadsLib.getChannelId();
        // The channel is sent by its number, looked up only when the leads has a channel id;
        // otherwise an empty string is sent.
        ChannelDto channelDto = null;
        if (Objects.nonNull(channelId)) {
            channelDto = scrmChannelService.getById(currentUser.getBizId(), channelId);
        }
        // Any failure of the customer-center call is logged and swallowed, so the merge continues.
        try {
            ModMobileReq modMobileReq = new ModMobileReq();
            modMobileReq.setBizId(currentUser.getBizId());
            // The leads' mobile maps to mobile1 and its mobile1 to mobile2 of the request.
            modMobileReq.setMobile1(leadsLib.getMobile());
            modMobileReq.setMobile2(leadsLib.getMobile1());
            modMobileReq.setCustomerNum(customerNum);
            // Blank name and area go out as empty strings and a null gender as 0.
            modMobileReq.setName(StringUtils.isNotBlank(leadsLib.getName()) ? leadsLib.getName() : "");
            modMobileReq.setChannelId(Objects.nonNull(channelDto) ? channelDto.getNum() : "");
            modMobileReq.setArea(StringUtils.isNotBlank(leadsLib.getAreaId()) ? leadsLib.getAreaId() : "");
            modMobileReq.setGender(Objects.nonNull(leadsLib.getGender()) ? leadsLib.getGender().intValue() : 0);
            this.customerDetailService.updateCustomerDetail(modMobileReq, leadsLib.getCorpId());
        } catch (Exception ex) {
            log.error("更新客户接口报错", ex);
        }
    }

    /**
     * Writes a merge log with snapshots of the two original leads and the merged one, then applies
     * the binding rules. Users listed in the target leads' allocUserIds stay or become bound to
     * the main leads, and all other bindings of both leads are removed. It also sets mainBindUsers
     * and mergeBindUsers for mergeBindOpLog, and needs targetDbLeads and targetLeadsCustomerNum
     * already set by doMerge.
     */
    private void buildAndWriteLeadsMergeLog(LeadsMergeReq leadsMergeReq) {
        LeadsMergeLogDto leadsMerge = new LeadsMergeLogDto();
        leadsMerge.setBizId(leadsMergeReq.getBizId());
        leadsMerge.setMergeReason(leadsMergeReq.getMergeReason());

        leadsMerge.setCreateBy(LoginUtils.getCurrentUserId());
        leadsMerge.setCreateTime(new Date());
        leadsMerge.setCreateName(LoginUtils.getCurrentUser().getName());
        // 组装 快照
        List<String> areaIds = Lists.newArrayList();
        // Area and channel ids of both original leads are collected for one name lookup each; the
        // merged leads copies these from the main leads, so its names are covered too.
        if (StringUtils.isNotBlank(leadsMergeReq.getMainLeads().getAreaId())) {
            areaIds.add(leadsMergeReq.getMainLeads().getAreaId());
        }
        if (StringUtils.isNotBlank(leadsMergeReq.getToMergeLeads().getAreaId())) {
            areaIds.add(leadsMergeReq.getToMergeLeads().getAreaId());
        }

        List<Long> channelIds = Lists.newArrayList();
        if (Objects.nonNull(leadsMergeReq.getMainLeads().getChannelId())) {
            channelIds.add(leadsMergeReq.getMainLeads().getChannelId());
        }
        if (Objects.nonNull(leadsMergeReq.getToMergeLeads().getChannelId())) {
            channelIds.add(leadsMergeReq.getToMergeLeads().getChannelId());
        }

        Map<String, String> areaMap = Maps.newConcurrentMap();
        Map<Long, String> channelMap = Maps.newConcurrentMap();
        // A failed lookup leaves its map empty, and the snapshots then carry ids without city or
        // channel names.
        try {
            areaMap.putAll(areaService.getFullNames(areaIds));
        } catch (Exception e) {
            log.error("获取行政区域异常", e);
        }
        try {
            channelMap.putAll(this.scrmChannelService.getNameByIds(leadsMergeReq.getBizId(), channelIds));
        } catch (Exception e) {
            log.error("获取渠道异常", e);
        }

        // 绑定关系
        List<Long> leadsIds = Lists.newArrayList();
        leadsIds.add(leadsMergeReq.getMainLeadsId());
        leadsIds.add(leadsMergeReq.getToMergeLeadsId());
        // Bindings of both leads come from one query and are grouped by leads id; user details are
        // fetched only for those bound users.
        List<LeadsBindingInfo> leadsBindingInfos = leadsBindingInfoMapper
            .selectByLeadsIds(leadsMergeReq.getBizId(), leadsIds);
        Map<Long, List<LeadsBindingInfo>> leadsId2BindingInfo = leadsBindingInfos.stream()
            .collect(Collectors.groupingBy(a -> a.getLeadsId()));
        Set<Long> userIds = leadsBindingInfos.stream().map(LeadsBindingInfo::getBindingUserId)
            .collect(Collectors.toSet());
        // userMap therefore holds only users already bound to one of the two leads.
        Map<Long, UserSimpleInfo> userMap = userService.getUserInfoByIds(userIds).stream()
            .collect(Collectors.toMap(UserSimpleInfo::getId, Function.identity()));

        // 绑定人的操作
        List<LeadsBindingInfo> mainLeadsBindingInfo = leadsId2BindingInfo
            .getOrDefault(leadsMergeReq.getMainLeadsId(), Lists.newArrayList());
        List<UserSimpleInfo> mainBindingUserInfo = mainLeadsBindingInfo.stream()
            .map(item -> userMap.get(item.getBindingUserId())).filter(Objects::nonNull)
            .collect(Collectors.toList());

        List<LeadsBindingInfo> toMergeLeadsBindingInfo = leadsId2BindingInfo
            .getOrDefault(leadsMergeReq.getToMergeLeadsId(), Lists.newArrayList());
        List<UserSimpleInfo> toMergeLeadsUserInfo = toMergeLeadsBindingInfo.stream()
            .map(item -> userMap.get(item.getBindingUserId())).filter(Objects::nonNull)
            .collect(Collectors.toList());
        // 绑定人和释放人有那些
        CrmLeadsReq targetLeads = leadsMergeReq.getTargetLeads();
        // allocUserIds is a comma-separated id list; ids bound to neither leads drop out because
        // userMap lacks them, and a non-numeric entry makes Long.valueOf throw. Example:
        // allocUserIds "5,7", main bound to 5, other bound to 7 and 9 gives target users 5 and 7.
        String allocUserId = targetLeads.getAllocUserIds();
        List<UserSimpleInfo> targetBindingUserInfo = Lists.newArrayList();
        if (StringUtils.isNotBlank(allocUserId)) {
            targetBindingUserInfo = Arrays.stream(allocUserId.split(ARRAY_SEPARATOR))
                .map(item -> userMap.get(Long.valueOf(item))).filter(Objects::nonNull)
                .collect(Collectors.toList());
        }

        // mergeBindUsers holds the target users, not the other leads' bindings; mergeBindOpLog
        // logs unbinding for the first list and binding for the second.
        leadsMergeReq.setMainBindUsers(mainBindingUserInfo);
        leadsMergeReq.setMergeBindUsers(targetBindingUserInfo);

        List<CustomerLib> allCustomerLib = leadsMergeReq.getAllCustomerLib();

        // A missing customer row yields an empty customer number in its snapshot.
        Optional<CustomerLib> first = allCustomerLib.stream()
            .filter(item -> leadsMergeReq.getMainLeads().getCustomerId().equals(item.getId()))
            .findFirst();
        Optional<CustomerLib> second = allCustomerLib.stream()
            .filter(item -> leadsMergeReq.getToMergeLeads().getCustomerId().equals(item.getId()))
            .findFirst();
        String firstCustomerNum = first.map(CustomerLib::getCustomerNum).orElse("");
        String secondCustomerNum = second.map(CustomerLib::getCustomerNum).orElse("");
        LeadsSnapshotDto leadsSnapshotA = convertLeadsSnapshot(leadsMergeReq.getMainLeads(), areaMap, channelMap,
            mainBindingUserInfo, firstCustomerNum, leadsMergeReq.getProductLine());
        LeadsSnapshotDto leadsSnapshotB = convertLeadsSnapshot(leadsMergeReq.getToMergeLeads(), areaMap, channelMap,
            toMergeLeadsUserInfo, secondCustomerNum, leadsMergeReq.getProductLine());
        LeadsSnapshotDto targetLeadsLib = convertLeadsSnapshot(leadsMergeReq.getTargetDbLeads(), areaMap, channelMap,
            targetBindingUserInfo, leadsMergeReq.getTargetLeadsCustomerNum(), leadsMergeReq.getProductLine());
        // The log is indexed before any binding change, and a failed index write throws, so
        // bindings are then left as they were.
        leadsMerge.setLeadsa(leadsSnapshotA);
        leadsMerge.setLeadsb(leadsSnapshotB);
        leadsMerge.setMergeLeads(targetLeadsLib);

        // 检索写入
        this.asyncWrite(leadsMerge);

        // Becomes true when at least one user stays or becomes bound to the main leads; it
        // triggers the pool changes at the end.
        Boolean isBindUser = false;
        // 绑定解绑
        try {
            // Continuing the example: the main binding to 5 is kept and sets isBindUser; a main
            // binding whose user is not a target, or any main binding when there are no targets,
            // is deleted.
            for (LeadsBindingInfo leadsBindingInfo : mainLeadsBindingInfo) {
                log.info("操作线索绑定关系：{}; allocUserId:{}", JSON.toJSONString(leadsBindingInfo), allocUserId);
                if (CollectionUtils.isNotEmpty(targetBindingUserInfo)) {
                    if (targetBindingUserInfo.stream()
                        .anyMatch(item -> leadsBindingInfo.getBindingUserId().equals(item.getId()))) {
                        isBindUser = true;
                    } else {
                        // 解绑
                        this.leadsBindingInfoMapper.deleteById(leadsBindingInfo);
                    }
                } else {
                    // 解绑
                    this.leadsBindingInfoMapper.deleteById(leadsBindingInfo);
                }
            }

            // A binding of the other leads moves to the main id only when its user is a target and
            // not already bound to the main leads, which avoids two rows for one user; otherwise
            // it is deleted. In the example 7 moves and 9 is deleted.
            for (LeadsBindingInfo toMergeBindinfo : toMergeLeadsBindingInfo) {
                log.info("操作待绑定线索绑定关系：{}; allocUserId:{}", JSON.toJSONString(toMergeBindinfo), allocUserId);
                if (targetBindingUserInfo.stream()
                    .anyMatch(item -> toMergeBindinfo.getBindingUserId().equals(item.getId()))
                    && mainLeadsBindingInfo.stream()
                    .noneMatch(item -> toMergeBindinfo.getBindingUserId().equals(item.getBindingUserId()))) {
                    isBindUser = true;
                    // 更新关联表的线索ID
                    toMergeBindinfo.setLeadsId(leadsMergeReq.getMainLeadsId());
                    toMergeBindinfo.setUpdateTime(new Date());
                    this.leadsBindingInfoMapper.updateById(toMergeBindinfo);
                } else {
                    // 解绑
                    this.leadsBindingInfoMapper.deleteById(toMergeBindinfo);
                }
            }
        } catch (Exception e) {
            // Binding errors are logged and not rethrown, so the merge carries on with whatever
            // changes already ran.
            log.error("变更绑定关系异常", e);
        }
        // 绑定用户，直接从其他三张表移除入私海
        if (Boolean.TRUE.equals(isBindUser)) {
            // 更新原始线索为私有线索
            List<RawLeadsLib> rawLeadsLibList = this.rawLeadsLibMapper
                .selectByLeadsIds(leadsMergeReq.getBizId(), Lists.newArrayList(leadsMergeReq.getMainLeadsId()));
            if (CollectionUtils.isNotEmpty(rawLeadsLibList)) {
                for (RawLeadsLib rawLeadsLib : rawLeadsLibList) {
                    rawLeadsLib.setAllocType(AllocType.PRIVATE.getValue());
                    this.rawLeadsLibMapper.updateById(rawLeadsLib);
                }
            }
            // 废弃线索处理
            List<AbandonLib> abandonLibList = this.abandonLibMapper
                .selectByLeadsIds(leadsMergeReq.getBizId(), Lists.newArrayList(leadsMergeReq.getMainLeadsId()));
            if (CollectionUtils.isNotEmpty(abandonLibList)) {
                for (AbandonLib abandonLib : abandonLibList) {
                    this.abandonLibMapper.deleteById(abandonLib);
                    log.info("删除废弃库记录：:{}", JSON.toJSONString(abandonLib));
                }
            }
            // 删除公海
            List<PublicLib> publicLibList = this.publicLibMapper
                .selectByLeadsIds(leadsMergeReq.getBizId(), Lists.newArrayList(leadsMergeReq.getMainLeadsId()));
            if (CollectionUtils.isNotEmpty(publicLibList)) {
                for (PublicLib publicLib : publicLibList) {
                    this.publicLibMapper.deleteById(publicLib);
                    log.info("删除公海记录:{}", JSON.toJSONString(publicLib));
                }
            }
        }
    }

    /**
     * Builds the log snapshot of one leads. Mobiles are listed mobile then mobile1 with blanks
     * skipped, and bound user ids and names are joined by commas in matching order. City and
     * channel names come from the prefetched maps. The bind fields stay unset with no users, and a
     * name stays null when its id is absent or not in the map.
     */
    private LeadsSnapshotDto convertLeadsSnapshot(LeadsLib leadsLib, Map<String, String> areaMaps,
        Map<Long, String> channelMap, List<UserSimpleInfo> bindingUsers, String customerNum, String productLine) {
        LeadsSnapshotDto leadsSnapshotDto = new LeadsSnapshotDto();
        List<String> mobiles = Lists.newArrayList();
        if (StringUtils.isNotBlank(leadsLib.getMobile())) {
            mobiles.add(leadsLib.getMobile());
        }
        if (StringUtils.isNotBlank(leadsLib.getMobile1())) {
            mobiles.add(leadsLib.getMobile1());
        }
        if (CollectionUtils.isNotEmpty(bindingUsers)) {
            String userIds = bindingUsers.stream().map(item -> String.valueOf(item.getId()))
                .collect(Collectors.joining(ARRAY_SEPARATOR));
            String userNames = bindingUsers.stream().map(item -> String.valueOf(item.getName()))
                .collect(Collectors.joining(ARRAY_SEPARATOR));
            leadsSnapshotDto.setBindUserIds(userIds);
            leadsSnapshotDto.setBindUser(userNames);
        }
        leadsSnapshotDto.setCustomerNum(customerNum);
        leadsSnapshotDto.setProductLine(productLine);
        leadsSnapshotDto.setLeadsNum(leadsLib.getNum());
        leadsSnapshotDto.setMobiles(mobiles);
        leadsSnapshotDto.setAreaId(leadsLib.getAreaId());
        if (MapUtils.isNotEmpty(areaMaps) && Objects.nonNull(leadsLib.getAreaId())) {
            leadsSnapshotDto.setCity(areaMaps.get(leadsLib.getAreaId()));
        }
        leadsSnapshotDto.setName(leadsLib.getName());
        leadsSnapshotDto.setLeadsId(leadsLib.getId());
        leadsSnapshotDto.setChannelId(leadsLib.getChannelId());
        if (MapUtils.isNotEmpty(channelMap) && Objects.nonNull(leadsLib.getChannelId())) {
            leadsSnapshotDto.setChannel(channelMap.get(leadsLib.getChannelId()));
        }
        leadsSnapshotDto.setImportTime(leadsLib.getCreateTime());
        leadsSnapshotDto.setLeadsLib(leadsLib);
        return leadsSnapshotDto;
    }

    /**
     * Builds the merged leads in memory from a copy of the main leads, so id, customer id and
     * every field not set here keep the main leads' values. The name comes from the target
     * request, mobiles follow the rules below, and blank String fields starting with 'p' are
     * filled from the other leads. Nothing is saved here; doMerge writes the result.
     */
    private LeadsLib buildToAddLeads(LeadsMergeReq leadsMergeReq) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        LeadsLib leadsLib = leadsMergeReq.getMainLeads();

        LeadsLib targetDbLib = new LeadsLib();
        BeanUtils.copyProperties(leadsLib, targetDbLib);
        LeadsLib toMergeLeads = leadsMergeReq.getToMergeLeads();
        CrmLeadsReq targetLeads = leadsMergeReq.getTargetLeads();
        targetDbLib.setName(targetLeads.getName());

        // Without a mobile tied to an enterprise WeChat contact, the target request's mobiles are
        // used as given.
        if (StringUtils.isBlank(leadsMergeReq.getHasWechatMobile())) {
            targetDbLib.setMobile(targetLeads.getMobile());
            targetDbLib.setMobile1(targetLeads.getMobile1());
        } else {
            // The WeChat-linked mobile becomes primary and the other target mobile secondary.
            // Example: target mobile A and mobile1 B with B linked gives mobile B and mobile1 A;
            // with A linked gives mobile A and mobile1 B, or an empty string if B is blank.
            targetDbLib.setMobile(leadsMergeReq.getHasWechatMobile());
            if (StringUtils.equals(leadsMergeReq.getHasWechatMobile(), targetLeads.getMobile())) {
                targetDbLib.setMobile1(StringUtils.isBlank(targetLeads.getMobile1()) ? "" : targetLeads.getMobile1());
            } else {
                targetDbLib.setMobile1(StringUtils.isBlank(targetLeads.getMobile()) ? "" : targetLeads.getMobile());
            }
        }
        targetDbLib.setBizId(currentUser.getBizId());
        targetDbLib.setCorpId(currentUser.getCorpId());
        // The product line number from the request is resolved to its id within this tenant.
        Long productLineId = productLineMapper.getIdByNum(currentUser.getBizId(), leadsMergeReq.getProductLine());
        targetDbLib.setProductLineId(productLineId);
        // 动态字段默认以主线索的为准
        Class<? extends LeadsLib> clazz = targetDbLib.getClass();
        // getDeclaredFields covers only fields declared on the runtime class itself, not inherited
        // ones.
        Field[] declaredFields = clazz.getDeclaredFields();
        for (Field field : declaredFields) {
            if (Objects.isNull(field)) {
                continue;
            }
            field.setAccessible(true);
            try {
                String dynamicFieldsName = field.getName();
                // A field counts as dynamic when its name starts with 'p'; only String fields are
                // checked, and only when blank after the copy. Example: main pX blank and other pX
                // "abc" gives "abc", while a non-blank main value is kept.
                boolean dynamicField = (dynamicFieldsName.charAt(0) == 'p');
                if (field.getType() == String.class) {
                    String value = (String) field.get(targetDbLib);
                    if (dynamicField && StringUtils.isBlank(value)) {
                        Class<? extends LeadsLib> toMergeLeadsClazz = toMergeLeads.getClass();
                        Field declaredField = toMergeLeadsClazz.getDeclaredField(dynamicFieldsName);
                        declaredField.setAccessible(true);
                        String o = (String) declaredField.get(toMergeLeads);
                        if (StringUtils.isNotBlank(o)) {
                            field.set(targetDbLib, o);
                        }
                    }
                }
            } catch (Exception exception) {
                // A failing field is logged and skipped, keeping the main leads' value for it.
                log.error("获取动态字段数据失败", exception);
            }
        }

        targetDbLib.setUpdateTime(new Date());
        log.info("合并后线索为：:{}", targetDbLib);
        return targetDbLib;
    }

    /**
     * Validates the request and enriches it for the later steps. Both leads must exist in the
     * current tenant with two distinct customer rows, at most one customer may be associated with
     * enterprise WeChat, and no mobile carrying an order may be dropped. On success it sets
     * mobileToCustomerNum, hasWechatMobile when found, mainLeads, toMergeLeads and allCustomerLib.
     * Failures are IllegalArgumentException from Preconditions or BusinessException.
     */
    private void mergeCheck(LeadsMergeReq leadsMergeReq) {
        // A set, so equal main and other ids collapse to one entry and fail the size-two check
        // below.
        Set<Long> fromLeads = Sets
            .newHashSet(leadsMergeReq.getToMergeLeadsId(), leadsMergeReq.getMainLeadsId());
        // 1. 参数校验
        String productLine = leadsMergeReq.getProductLine();
        Long bizId = LoginUtils.getCurrentUserBizId();
        Preconditions.checkArgument(StringUtils.isNotBlank(productLine), "线索合并销售线不能为空");
        // The reason must be non-blank and at most 100 characters long.
        Preconditions
            .checkArgument(
                StringUtils.isNotBlank(leadsMergeReq.getMergeReason()) && leadsMergeReq.getMergeReason()
                    .length() <= 100, "线索合并原因不能为空，并且长度必须小于100");
        Preconditions.checkArgument(Objects.nonNull(leadsMergeReq.getMainLeadsId()), "主线索不能为空");
        Preconditions
            .checkArgument(
                CollectionUtils.isNotEmpty(fromLeads) && CollectionUtils.size(fromLeads) == 2,
                "必须有两个线索才能合并");
        // 1.1 查询两个线索是否存在
        List<LeadsLib> leadsLibs = leadsLibMapper.selectBatchIds(fromLeads);
        // Both ids must resolve to rows, and both rows must belong to the caller's tenant.
        Preconditions.checkArgument(
            CollectionUtils.size(leadsLibs) == 2
                && leadsLibs.stream().allMatch(item -> Objects.equals(bizId, item.getBizId())),
            "必须有两个线索才能合并");
        // 补充参数
        // 查询客户是否关联微信
        CrmLeadsReq targetLeads = leadsMergeReq.getTargetLeads();
        List<String> targetLeadsMobile = Lists.newArrayList();
        if (StringUtils.isNotBlank(targetLeads.getMobile())) {
            targetLeadsMobile.add(targetLeads.getMobile());
        }
        if (StringUtils.isNotBlank(targetLeads.getMobile1())) {
            targetLeadsMobile.add(targetLeads.getMobile1());
        }
        // Mobiles of both stored leads, mobile1 before mobile, blanks skipped.
        List<String> customerMobileList = Lists.newArrayList();
        for (LeadsLib leadsLib : leadsLibs) {
            String mobile = leadsLib.getMobile();
            String mobile1 = leadsLib.getMobile1();
            if (StringUtils.isNotBlank(mobile1)) {
                customerMobileList.add(mobile1);
            }
            if (StringUtils.isNotBlank(mobile)) {
                customerMobileList.add(mobile);
            }
        }
        // 获取客户
        Map<String, String> customerNumByMobile = ccCustomerNumService
            .batchGetCustomerNumByMobile(bizId, customerMobileList);
        // 通过客户编号找到客户与微信的关系
        Map<String, String> weworkContactId = ccCustomerNumService
            .getWeworkContactId(bizId, customerNumByMobile.values());
        // 构建手机号与微信联系人的关系
        Map<String, String> phoneToContactId = Maps.newHashMap();
        // Only mobiles with a customer number get an entry; the value is that customer's contact
        // id, or null when the contact map has none.
        customerNumByMobile.forEach((mobile, customerNum) -> {
            if (StringUtils.isNotBlank(customerNum)) {
                phoneToContactId.put(mobile, weworkContactId.get(customerNum));
            }
        });
        log.info(
            " 合并线索中关联微信的手机号：bizId:{}; phoneToContactId:{}", bizId, phoneToContactId);

        // Kept for mergeLeads, which moves follow records and tags from every number in it except
        // the surviving one.
        leadsMergeReq.setMobileToCustomerNum(customerNumByMobile);

        Set<Long> customerIds = leadsLibs.stream().map(LeadsLib::getCustomerId)
            .collect(Collectors.toSet());
        // Two leads sharing one customer id give a single row here and fail the check.
        List<CustomerLib> customerLibs = customerLibMapper.selectBatchIds(customerIds);
        // 1.2 校验是否存在
        Preconditions.checkArgument(
            CollectionUtils.isNotEmpty(customerLibs) && CollectionUtils.size(customerLibs) == 2,
            "必须有两个线索才能合并");
        // 1.3 校验是否全关联微信
        boolean allHasWechat = true;
        log.info("校验订单号的手机号：customerNums:{}; customerMobileList:{}", JSON.toJSONString(customerNumByMobile),
            JSON.toJSONString(customerMobileList));
        // allHasWechat stays true only when every customer row has the association flag set to
        // YES, so two associated customers are refused while one or none passes.
        for (CustomerLib customerLib : customerLibs) {
            Integer isAssociateWework = customerLib.getIsAssociateWework();
            if (Objects.isNull(isAssociateWework) || isAssociateWework.equals(YnEnum.NO.getValue())) {
                allHasWechat = false;
            }
        }
        Preconditions.checkArgument(!allHasWechat, "抱歉，一个线索暂不支持关联2个微信号");
        // The loop keeps overwriting, so when both target mobiles are linked the later one,
        // mobile1, wins; a null contact id counts as blank.
        if (MapUtils.isNotEmpty(phoneToContactId)) {
            for (String targetMobile : targetLeadsMobile) {
                String contactId = phoneToContactId.get(targetMobile);
                if (StringUtils.isNotBlank(contactId)) {
                    leadsMergeReq.setHasWechatMobile(targetMobile);
                }
            }
        }

        // 检验订单号
        for (LeadsLib fromLead : leadsLibs) {
            // Orders are queried per stored leads by the customer numbers of its mobiles with a
            // default page object; a leads whose mobiles have no customer number is skipped.
            QueryOrderListReq orderListReq = new QueryOrderListReq();
            orderListReq.setBizId(bizId);
            orderListReq.setPageDto(new PageDto());
            List<String> customerNumList = Lists.newArrayList();
            if (MapUtils.isNotEmpty(customerNumByMobile)) {
                String customerNum = customerNumByMobile.get(fromLead.getMobile());
                String customerNum1 = customerNumByMobile.get(fromLead.getMobile1());
                if (StringUtils.isNotBlank(customerNum1)) {
                    customerNumList.add(customerNum1);
                }
                if (StringUtils.isNotBlank(customerNum)) {
                    customerNumList.add(customerNum);
                }
            }
            if (CollectionUtils.isEmpty(customerNumList)) {
                continue;
            }
            orderListReq.setCustomerNums(customerNumList);
            try {
                PageOrderListResp pageOrderListResp = customerOrderService.orderList(orderListReq);
                if (!Objects.isNull(pageOrderListResp) && !CollectionUtils
                    .isEmpty(pageOrderListResp.getList())) {
                    log.info("merge lead queryOrderInfo:{}; param:{}",
                        JSON.toJSONString(pageOrderListResp), JSON.toJSONString(orderListReq));
                    List<OrderListResp> list = pageOrderListResp.getList();
                    // Every returned order's customer mobile must be one of the target mobiles.
                    // Example: a leads with orders on A whose target keeps only B is refused.
                    for (OrderListResp orderListResp : list) {
                        if (!targetLeadsMobile.contains(orderListResp.getCustomerMobile())) {
                            throw new BusinessException(CommonErrorCode.PARAM_ERROR,
                                "抱歉，有订单的手机号暂不支持合并时被删除。");
                        }
                    }
                }
            } catch (Exception e) {
                // Order-service errors are logged and rethrown, and so is the refusal thrown just
                // above.
                log.error("查询当前线索所有订单接口异常：", e);
                throw e;
            }
        }

        // selectBatchIds returned exactly these two ids, so both lookups find a row.
        LeadsLib mainLeads = leadsLibs.stream()
            .filter(item -> item.getId().equals(leadsMergeReq.getMainLeadsId())).findFirst()
            .get();
        leadsMergeReq.setMainLeads(mainLeads);
        LeadsLib toMergeLeads = leadsLibs.stream()
            .filter(item -> item.getId().equals(leadsMergeReq.getToMergeLeadsId())).findFirst()
            .get();
        leadsMergeReq.setToMergeLeads(toMergeLeads);
        leadsMergeReq.setAllCustomerLib(customerLibs);
    }

    /**
     * Asks the customer-center service to move follow records from the listed customer numbers to
     * the surviving one.
     */
    private void mergeFollowRecord(Long bizId, String mainCustomerNum, List<String> oldRelCustomerNums) {
        log.info("mergeFollowRecord bizId: {}, mainCustomerNum: {}, oldRelCustomerNums: {}", bizId,
            mainCustomerNum,
            oldRelCustomerNums);
        ccCustomerFollowRecordService.mergeFollowRecord(bizId, mainCustomerNum, oldRelCustomerNums);
    }

    /**
     * Asks the customer-center service to transfer tags from the listed customer numbers to the
     * surviving one.
     */
    private void mergeCustomerCenterTag(Long bizId, String mainCustomerNum, List<String> oldRelCustomerNums) {
        log.info("mergeCustomerCenterTag bizId: {}, mainCustomerNum: {}, oldRelCustomerNums: {}",
            bizId, mainCustomerNum, oldRelCustomerNums);
        ccCustomerTagService.transferCustomerTag(bizId, mainCustomerNum, oldRelCustomerNums);
    }

    /**
     * Hands the old and new customer numbers to the stage service; mergeLeads calls it only when
     * they differ.
     */
    private void updateCustomerStage(Long bizId, String oldCustomerNum, String newCustomerNum) {
        ccCustomerStageService.updateStage(bizId, oldCustomerNum, newCustomerNum);
    }

    /**
     * Adds one MOD_CUSTOMER follow record to the surviving customer listing name and phone
     * changes, or nothing when both are equal. Mobile lists compare ignoring order, so [A,B] and
     * [B,A] count as equal. Example: [A] against [A,B] records "A" before and "A,B" after.
     */
    private void mergeBaseOpLog(Long bizId, List<String> mainLeadsMobile, List<String> mergeLeadsMobile, String
        mainLeadsName, String mergeLeadsName, String mainLeadsCustomerNum, String productLineNum, Long userId) {
        List<CsFieldUpdateInfo> fields = Lists.newArrayList();
        if (!Objects.equals(mainLeadsName, mergeLeadsName)) {
            CsFieldUpdateInfo fieldInfo = new CsFieldUpdateInfo();
            fieldInfo.setName("姓名");
            fieldInfo.setBefore(mainLeadsName);
            fieldInfo.setAfter(mergeLeadsName);
            fields.add(fieldInfo);
        }
        if (!CollectionUtils.isEqualCollection(mainLeadsMobile, mergeLeadsMobile)) {
            String oldMobile = StringUtils.join(mainLeadsMobile.toArray(), ",");
            String newMobile = StringUtils.join(mergeLeadsMobile.toArray(), ",");
            CsFieldUpdateInfo fieldInfo = new CsFieldUpdateInfo();
            fieldInfo.setName("电话");
            fieldInfo.setBefore(oldMobile);
            fieldInfo.setAfter(newMobile);
            fields.add(fieldInfo);
        }
        if (CollectionUtils.isNotEmpty(fields)) {
            JsonContentDto jsonContentDto = new JsonContentDto();
            LeadsInfoDto leadsInfoDto = new LeadsInfoDto();
            leadsInfoDto.setFields(fields);
            jsonContentDto.setLeadsInfo(leadsInfoDto);
            FollowReq followReq = buildFollowReq(bizId, mainLeadsCustomerNum, CustomerFollowType.MOD_CUSTOMER.getValue(),
                null, jsonContentDto, productLineNum, userId);
            log.info("follow base op req: {}", followReq);
            ccCustomerFollowRecordService.add(followReq);
        }
    }

    /**
     * Adds one MOD_TAG follow record when the merged tag list is non-empty and its set differs
     * from the main leads' pre-merge set. Names are fetched for the merged ids only, which include
     * the main tags since those stay on the main leads through the merge. The view content is old
     * names, " -> ", new names and a newline, and the JSON content holds id and name pairs for
     * both sets. Example: main {t1} against merged {t1,t2} logs t1 before and t1,t2 after.
     */
    private void mergeTagOpLog(Long bizId, String corpId, List<String> mainTagIds, List<String> mergeTagIds, String
        mainLeadsCustomerNum, String productLineNum, Long userId) {
        Set<String> mainTagSet = Sets.newHashSet(mainTagIds);
        Set<String> mergeTagSet = Sets.newHashSet(mergeTagIds);
        // An empty merged tag list produces no record even when the main leads had tags.
        if (CollectionUtils.isNotEmpty(mergeTagIds) && !CollectionUtils
            .isEqualCollection(mainTagSet, mergeTagSet)) {
            Map<String, String> nameByIds = scrmTagService.getNameByIds(corpId, mergeTagIds);
            List<String> oldTagName = Lists.newArrayList();
            List<String> newTagName = Lists.newArrayList();
            for (String tageId : mainTagSet) {
                oldTagName.add(nameByIds.get(tageId));
            }
            for (String tagId : mergeTagSet) {
                newTagName.add(nameByIds.get(tagId));
            }
            String oldTag = StringUtils.join(oldTagName.toArray(), ",");
            String newTag = StringUtils.join(newTagName.toArray(), ",");
            StringBuilder tagContent = new StringBuilder();
            tagContent.append(oldTag).append(MID_SEPARATOR).append(newTag).append(CHANGE_ROW);
            JsonContentDto jsonContentDto = new JsonContentDto();
            TagInfoDto tagInfoDto = new TagInfoDto();
            List<CsTag> oldTags = Lists.newArrayList();
            List<CsTag> newTags = Lists.newArrayList();
            for (String tagId : mainTagSet) {
                CsTag csTag = new CsTag();
                csTag.setTagId(tagId);
                csTag.setTagName(nameByIds.get(tagId));
                oldTags.add(csTag);
            }
            for (String tagId : mergeTagSet) {
                CsTag csTag = new CsTag();
                csTag.setTagId(tagId);
                csTag.setTagName(nameByIds.get(tagId));
                newTags.add(csTag);
            }
            tagInfoDto.setOldTag(oldTags);
            tagInfoDto.setNewTag(newTags);
            jsonContentDto.setTagInfo(tagInfoDto);
            FollowReq followReq = buildFollowReq(bizId, mainLeadsCustomerNum, CustomerFollowType.MOD_TAG.getValue(),
                tagContent.toString(), jsonContentDto, productLineNum, userId);
            log.info("follow mod tag op req: {}", followReq);
            ccCustomerFollowRecordService.add(followReq);
        }
    }

    /**
     * Logs binding changes on the surviving customer. When the two id sets differ, each former
     * main binding gets an unbinding record and each target user a binding record, all of type
     * LEADS_BIND_OR_RELEASE and naming the operator. A user in both lists then gets both records.
     * Nothing is written when the sets are equal, including both empty, and null lists count as
     * empty.
     */
    private void mergeBindOpLog(Long bizId, List<UserSimpleInfo> mainBindUsers,
        List<UserSimpleInfo> mergeBindUsers, String mainLeadsCustomerNum, String productLineNum,
        Long userId) {
        if (mainBindUsers == null) {
            mainBindUsers = Lists.newArrayList();
        }
        if (mergeBindUsers == null) {
            mergeBindUsers = Lists.newArrayList();
        }

        Set<Long> mainBindUserIds = mainBindUsers.stream().map(it -> it.getId())
            .collect(Collectors.toSet());
        Set<Long> mergeBindUserIds = mergeBindUsers.stream().map(it -> it.getId())
            .collect(Collectors.toSet());

        // The operator is looked up by id, but users appear in the records by their number.
        UserSimpleInfo opUserInfo = scrmUserService.getById(userId);
        if (!CollectionUtils.isEqualCollection(mainBindUserIds, mergeBindUserIds)) {
            IdAndNameDto opUser = new IdAndNameDto();
            opUser.setId(opUserInfo.getNum());
            opUser.setName(opUserInfo.getName());
            for (UserSimpleInfo unbindUser : mainBindUsers) {
                JsonContentDto jsonContentDto = new JsonContentDto();
                LeadTransferDto leadTransferDto = new LeadTransferDto();
                leadTransferDto.setOp(String.valueOf(OperatorType.UNBINDING.getValue()));
                leadTransferDto.setOpUser(opUser);
                IdAndNameDto releaseUser = new IdAndNameDto();
                releaseUser.setId(unbindUser.getNum());
                releaseUser.setName(unbindUser.getName());
                leadTransferDto.setReleaseFrom(releaseUser);
                jsonContentDto.setLeadTransfer(leadTransferDto);
                FollowReq followReq = buildFollowReq(bizId, mainLeadsCustomerNum,
                    CustomerFollowType.LEADS_BIND_OR_RELEASE.getValue(),
                    null, jsonContentDto, productLineNum, userId);
                log.info("follow unbind op req: {}", followReq);
                ccCustomerFollowRecordService.add(followReq);
            }

            for (UserSimpleInfo bindUser : mergeBindUsers) {
                JsonContentDto bindJsonContentDto = new JsonContentDto();
                LeadTransferDto bindLeadTransferDto = new LeadTransferDto();
                bindLeadTransferDto.setOp(String.valueOf(OperatorType.BINDING.getValue()));
                bindLeadTransferDto.setOpUser(opUser);
                IdAndNameDto bindUserDto = new IdAndNameDto();
                bindUserDto.setId(bindUser.getNum());
                bindUserDto.setName(bindUser.getName());
                bindLeadTransferDto.setBindTo(bindUserDto);
                bindJsonContentDto.setLeadTransfer(bindLeadTransferDto);
                FollowReq bindFollowReq = buildFollowReq(bizId, mainLeadsCustomerNum,
                    CustomerFollowType.LEADS_BIND_OR_RELEASE.getValue(), null,
                    bindJsonContentDto, productLineNum, userId);
                log.info("follow bind op req: {}", bindFollowReq);
                ccCustomerFollowRecordService.add(bindFollowReq);
            }
        }
    }

    /**
     * Replaces the surviving customer's mobiles in the customer center when the lists differ
     * ignoring order: the first merged mobile as primary and the second, or null, as secondary. It
     * relies on the merged list having at least one element, which mergeLeads ensures.
     */
    private void mergeMobileAndWx(Long bizId, List<String> mainLeadsMobile, List<String> mergeLeadsMobile,
        String mainLeadsCustomerNum) {
        log.info("mainLeadsCustomerNum: {}, mainLeadsMobile: {}, mergeLeadsMobile: {}",
            mainLeadsCustomerNum, mainLeadsMobile, mergeLeadsMobile);
        if (!CollectionUtils.isEqualCollection(mainLeadsMobile, mergeLeadsMobile)) {
            ccCustomerNumService.updateCustomerMobile(bizId, mainLeadsCustomerNum, mergeLeadsMobile.get(0),
                mergeLeadsMobile.size() > 1 ? mergeLeadsMobile.get(1) : null);
        }
    }

    /**
     * Common follow request for the op logs: time now, source "crm", and the product line number
     * sent in the productLineId field.
     */
    private FollowReq buildFollowReq(Long bizId, String customerNum, Integer followType, String content,
        JsonContentDto jsonContentDto, String productLineNum, Long userId) {
        FollowReq followReq = new FollowReq();
        followReq.setFollowTime(new Date());
        followReq.setBizId(bizId);
        followReq.setSource("crm");
        followReq.setCustomerNum(customerNum);
        followReq.setFollowType(followType);
        followReq.setViewContent(content);
        followReq.setJsonContent(jsonContentDto);
        followReq.setProductLineId(productLineNum);
        followReq.setUserId(userId);
        return followReq;
    }

    /**
     * Sends one merge log through the client's blocking index call; an IOException becomes a
     * BusinessException, which stops the merge.
     */
    private void asyncWrite(LeadsMergeLogDto params) {
        // 1. 组装IndexRequest
        IndexRequest indexRequest = newIndexRequest(params);
        // 2. 写入es
        try {
            IndexResponse indexResponse = restHighLevelClient.index(indexRequest, new Header[0]);
            log.info("index status :{}; index id:{}", indexResponse.status(), indexResponse.getId());
        } catch (IOException ioException) {
            log.error("调用es 入库数据失败", ioException.getMessage());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, ioException.getMessage());
        }
    }

    private IndexRequest newIndexRequest(LeadsMergeLogDto params) {
        // The DTO becomes a map stamped with the current epoch millis under "timestamp" before
        // indexing.
        Map<String, Object> map = JacksonUtil.toMap(params);
        map.put("timestamp", System.currentTimeMillis());

        // 按租户写入 index_bizId 索引
        IndexRequest indexRequest = new IndexRequest(index + "_" + params.getBizId(), "doc");
        indexRequest.source(map, XContentType.JSON);
        return indexRequest;
    }

    /**
     * Searches the tenant's merge-log index and returns one page of logs with the newest
     * createTime first, writing the total hit count into pageDto. Filters are the tenant id, an
     * optional mobile found in either original snapshot, and creator ids limited to the managed
     * users.
     */
    private List<LeadsMergeLogDto> queryMergeListByEs(Long bizId, String mobile, Long userId,
        Set<Long> manageUserIds, PageDto pageDto) {
        log.info("合并线索 查询条件：bizId:{}; mobile:{}; userId:{}; managerUserIds:{}; timestamp:{}", bizId, mobile, userId,
            JSON.toJSON(manageUserIds), System.currentTimeMillis());
        // 查询条件构建
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        queryBuilder.must(QueryBuilders.termQuery("bizId", bizId));

        // The mobile matches when it occurs in the mobiles of leadsa or leadsb; the merged
        // snapshot is not searched.
        if (StringUtils.isNotBlank(mobile)) {
            BoolQueryBuilder mobileShould = QueryBuilders.boolQuery()
                .should(QueryBuilders.termQuery("leadsa.mobiles", mobile))
                .should(QueryBuilders.termQuery("leadsb.mobiles", mobile));

            queryBuilder.must(mobileShould);
        }

        Set<Long> userIds = manageUserIds;
        // A named operator narrows the set to that user if managed. Example: managed {1,2} with
        // operator 2 gives {2}, while operator 3 gives an empty set, count 0 and an empty page.
        if (userId != null) {
            userIds = Sets.intersection(manageUserIds, Sets.newHashSet(userId));
        }
        // 如果userIds为空，说明当前用户在租户下没有权限，直接返回空数据
        if (userIds.isEmpty()) {
            pageDto.setCount(0);
            return Lists.newArrayList();
        }
        queryBuilder.must(QueryBuilders.termsQuery("createBy", userIds));

        SearchRequest searchRequest = new SearchRequest(index + "_" + bizId);
        searchRequest.types("doc");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // 查询条件
        searchSourceBuilder.query(queryBuilder);
        // 不加排序时分页可能会重复
        searchSourceBuilder.sort("createTime", SortOrder.DESC);
        // Page size and offset come straight from pageDto.
        searchSourceBuilder.size(pageDto.getPageSize().intValue());
        searchSourceBuilder.from(pageDto.getOffset());
        searchRequest.source(searchSourceBuilder);

        SearchResponse searchResponse = null;
        try {
            // A failed search is logged and gives an empty list, leaving pageDto's count
            // unchanged.
            searchResponse = restHighLevelClient.search(searchRequest, new Header[0]);
        } catch (IOException | ElasticsearchStatusException e) {
            log.error("Search es failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }
        List<LeadsMergeLogDto> result = Lists.newArrayList();
        if (searchResponse != null) {
            SearchHits hits = searchResponse.getHits();
            SearchHit[] searchHits = hits.getHits();
            // The long total is narrowed to int for the page count.
            long totalHits = hits.getTotalHits();
            pageDto.setCount((int) totalHits);
            for (SearchHit searchHit : searchHits) {
                String sourceAsString = searchHit.getSourceAsString();
                // Each hit is parsed with fastjson; every indexed log has a merged snapshot, whose
                // productLine is copied to productLineNum, and the entry is flagged as a merge.
                LeadsMergeLogDto mergeLogDto = JSON.parseObject(sourceAsString, LeadsMergeLogDto.class);
                LeadsSnapshotDto mergeLeads = mergeLogDto.getMergeLeads();
                mergeLeads.setProductLineNum(mergeLeads.getProductLine());
                mergeLogDto.setIsLeadsMerge(YnEnum.YES.getValue());
                result.add(mergeLogDto);
            }
        }
        return result;
    }
}
