/*
 * Stores and reads per-enterprise settings as JSON in one config table, one row per enterprise id
 * and setting type, found through queryWrapper. Each getter parses the row into its settings DTO,
 * or returns a default DTO when no row exists. Each save looks the row up, creates it with a new
 * num when absent, replaces the content with the serialized DTO, and then inserts or updates
 * depending on whether the row has an id. Guide and allocation-rule saves also change leads or
 * Redis allocation data, and several small boolean checks sit on top of the getters.
 */
package cn.mirevo.crm.sal.conf.service.impl;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.conf.AllocRuleDefault;
import cn.mirevo.crm.common.dto.conf.FollowActionConf;
import cn.mirevo.crm.common.dto.conf.GuideConf;
import cn.mirevo.crm.common.dto.conf.MobileEncryConf;
import cn.mirevo.crm.common.dto.conf.MultiFollowConf;
import cn.mirevo.crm.common.dto.conf.NoRepeatFieldConf;
import cn.mirevo.crm.common.dto.conf.NoRepeatFieldListConf;
import cn.mirevo.crm.common.dto.conf.OrderAmountConf;
import cn.mirevo.crm.common.dto.conf.ProductLineDto;
import cn.mirevo.crm.common.dto.conf.ReleaseConf;
import cn.mirevo.crm.common.dto.conf.SalesAreaSwitch;
import cn.mirevo.crm.common.dto.conf.SalesModelConf;
import cn.mirevo.crm.common.dto.conf.ShuffleRuleDefault;
import cn.mirevo.crm.common.enums.AllocMode;
import cn.mirevo.crm.common.enums.AllocType;
import cn.mirevo.crm.common.enums.LeadsStatus;
import cn.mirevo.crm.common.enums.SysConfEnum;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.config.entity.LeadsConfig;
import cn.mirevo.crm.dal.config.entity.SysConfig;
import cn.mirevo.crm.dal.config.mapper.LeadsConfigMapper;
import cn.mirevo.crm.dal.config.mapper.SysConfigMapper;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.conf.service.SysConfigService;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.SettingService;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean. Every save method except noRepeatFieldConfSave runs in a transaction that
 * rolls back on any exception, so a failure after the lead updates in guideInfoSave, or during the
 * Redis repair in allocRuleDefaultSave, undoes the database writes made in that call.
 */
@Service
public class SysConfigServiceImpl implements SysConfigService {

    private static final Logger log = LoggerFactory.getLogger(SysConfigServiceImpl.class);

    @Autowired
    SysConfigMapper sysConfigMapper;

    /**
     * Lists product lines and adds a default one when the guide row is first created; its list
     * size also decides whether multiple product lines may be switched off.
     */
    @Autowired
    ProductLineService productLineService;

    /**
     * Used only by guideInfoSave, to count department-library rows before needDeptLib may be
     * switched off.
     */
    @Autowired
    DeptLibMapper deptLibMapper;

    /**
     * Supplies the num value for each config row created here; existing rows keep theirs.
     */
    @Autowired
    private IdGen idGen;

    /**
     * The raw leads and leads mappers work together when needShuffle is switched off, moving
     * customer-service allocated raw leads and their leads back to automatic allocation.
     */
    @Autowired
    private RawLeadsLibMapper rawLeadsLibMapper;
    @Autowired
    private LeadsLibMapper leadsLibMapper;

    /**
     * Resolves updater names for the shuffle and allocation rule getters, and turns member nums
     * into user ids for allocation option 2.
     */
    @Autowired
    private ScrmUserService scrmUserService;

    /**
     * Source of the mobile-encryption flag for both list checks; those checks do not read the
     * MOBILE_ENCRYPT row handled in this class.
     */
    @Resource
    private SettingService settingService;

    /**
     * Used in noRepeatFieldConfSave to bump the audit columns of the lead field whose name matches
     * the toggled field.
     */
    @Autowired
    private LeadsConfigMapper leadsConfigMapper;

    /**
     * Holds the allocation member entry for an enterprise; allocRuleDefaultSave rewrites it only
     * when an entry already exists for bizId with 0L and the rule changed.
     */
    @Autowired
    private LeadsAllocRedisSupport leadsAllocRedisSupport;

    /**
     * Maps member nums to ids when the allocation rule's option is 1.
     */
    @Autowired
    NodeService nodeService;

    /**
     * 是否完成了引导流程
     *
     * @param bizId 企业id
     * @return 0表示未结束，1表示结束
     */
    @Override
    public int isGuideFinished(Long bizId) {
        // Never null, because getGuideConf substitutes 0 when nothing is stored, so an enterprise
        // without a guide row reports 0.
        GuideConf guideConf = getGuideConf(bizId);

        return guideConf.getGuideFinished();
    }

    @Override
    public GuideConf getGuideConf(Long bizId) {
        SysConfig config = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.GUIDE));
        GuideConf guideConf = config != null ? JSONObject.parseObject(config.getContent(), GuideConf.class)
                : GuideConf.builder().build();
        // Each null field is filled, so callers can unbox and compare these values without their
        // own null checks.
        if (guideConf.getGuideFinished() == null) {
            guideConf.setGuideFinished(0);
        }
        if (guideConf.getProductLineMulti() == null) {
            guideConf.setProductLineMulti(0);
        }
        if (guideConf.getSalesModel() == null) {
            guideConf.setSalesModel(0);
        }
        if (guideConf.getNeedShuffle() == null) {
            guideConf.setNeedShuffle(0);
        }
        // needDeptLib is the only guide switch that defaults to 1, so an enterprise with no stored
        // value counts as using department libraries, and guideInfoSave runs its release check
        // when the switch is turned off.
        if (guideConf.getNeedDeptLib() == null) {
            guideConf.setNeedDeptLib(1);
        }
        return guideConf;
    }

    @Override
    public SalesModelConf getSalesModeConf(Long biz) {
        // The sales model comes from the GUIDE row and the multi-follow values come from the
        // PRODUCT_LINE row; the two rows are read independently and combined into one DTO.
        GuideConf guideConf = getGuideConf(biz);
        MultiFollowConf multiFollowConf = getMultiFollowConf(biz);
        return SalesModelConf.builder().salesModel(guideConf.getSalesModel()).multiFollow(multiFollowConf.getMultiFollow()).multiFollowLimit(multiFollowConf.getMultiFollowLimit())
                .build();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void guideInfoSave(GuideConf guideConf, Long bizId) {
        // The DTO decides from its own fields whether the guide is complete. When it is, the
        // stored flag becomes 1; otherwise whatever guideFinished value the caller sent is saved
        // unchanged.
        if (guideConf.checkGuideFinished()) {
            guideConf.setGuideFinished(1);
        }
        SysConfig sysConfig = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.GUIDE));

        // First save for the enterprise: a new row is prepared and, if no product line exists yet,
        // a default one is created so the enterprise has at least one.
        if (sysConfig == null) {
            sysConfig = SysConfig.builder()
                    .num(idGen.getNum()).bizId(bizId).type(SysConfEnum.GUIDE.getType()).build();
            if (CollectionUtils.isEmpty(productLineService.list())) {
                productLineService.add(ProductLineDto.builder().name("默认销售线").remark("默认销售线").build());
            }

        } else {
            // Compares against the stored settings with defaults applied, so a stored row missing
            // a field is treated as 0, or as 1 for needDeptLib.
            GuideConf exists = getGuideConf(bizId);
            // Going from multiple product lines (1) to single (0) is refused once more than one
            // line exists; with exactly one line the change is allowed. INTEGER_ZERO.equals keeps
            // a null incoming value from counting as a switch-off.
            if (exists.getProductLineMulti() == 1 && NumberUtils.INTEGER_ZERO.equals(guideConf.getProductLineMulti()) && productLineService.list().size() > 1) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "抱歉，因为多销售线涉及不同的数据合并，暂无法修改");
            }

            // Turning the department library off is refused while any department-library row
            // exists for the enterprise; a null incoming needDeptLib is not treated as 0.
            if (exists.getNeedDeptLib() == 1 && NumberUtils.INTEGER_ZERO.equals(guideConf.getNeedDeptLib())) {
                // 修改成不需要
                if(deptLibMapper.countByBiz(bizId) > 0){
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业存在部门库数据，需要先释放才能设置为不需要");
                }
            }

            // 需要 改成 不需要
            if (exists.getNeedShuffle() == 1 && NumberUtils.INTEGER_ZERO.equals(guideConf.getNeedShuffle())) {
                // Switching shuffling off: every raw lead of this enterprise currently allocated
                // to customer service is collected, and the two id lists are filled in the same
                // order.
                List<RawLeadsLib> rawLeadsLibs = rawLeadsLibMapper
                        .selectList(new QueryWrapper<RawLeadsLib>()
                                .eq("biz_id", bizId)
                                .eq("alloc_type", AllocType.CUSTOMER_SERVICE.getValue())
                        );

                if (CollectionUtils.isNotEmpty(rawLeadsLibs)) {
                    List<Long> leadsIds = Lists.newArrayList();
                    List<Long> rawLeadsIds = Lists.newArrayList();
                    rawLeadsLibs.forEach(rawLeadsLib -> {
                        rawLeadsIds.add(rawLeadsLib.getId());
                        leadsIds.add(rawLeadsLib.getLeadsLibId());
                    });

                    // The raw leads get alloc type AUTO_ALLOC and a fresh timestamp, with the null
                    // arguments passed to the mapper as given; the linked leads then get status
                    // AUTO_ALLOC. With no matching raw leads both updates are skipped.
                    rawLeadsLibMapper.updateByIds(bizId, null, AllocType.AUTO_ALLOC.getValue(),
                            null, null, null, null, new Date(), rawLeadsIds);

                    leadsLibMapper.updateStatus(bizId, leadsIds, LeadsStatus.AUTO_ALLOC.getValue());

                }

            }
        }

        // Shared tail of every save: the content is replaced wholesale by the serialized DTO, and
        // bizId and corpId are taken from the login context rather than the bizId argument. A row
        // without an id is inserted with its creator and both timestamps; an existing row gets
        // only its updater and update time.
        sysConfig.setContent(JSONObject.toJSONString(guideConf));
        sysConfig.setBizId(LoginUtils.getCurrentUserBizId());
        sysConfig.setCorpId(LoginUtils.getCurrentUserCorpId());
        if (sysConfig.getId() == null) {
            sysConfig.setCreateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfig.setCreateTime(new Date());
            sysConfigMapper.insert(sysConfig);
        } else {
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfigMapper.updateById(sysConfig);
        }
    }

    @Override
    public MultiFollowConf getMultiFollowConf(Long bizId) {
        // Multi-follow settings live under the PRODUCT_LINE type. With no row the builder default
        // is returned and no field defaults are filled in here, so multiFollow may be null.
        SysConfig config = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.PRODUCT_LINE));
        MultiFollowConf multiFollowConf = config != null ? JSONObject.parseObject(config.getContent(), MultiFollowConf.class)
                : MultiFollowConf.builder().build();
        return multiFollowConf;
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public void multiFollowConfSave(MultiFollowConf multiFollowConf, Long bizId) {
        // A null multiFollow fails with IllegalArgumentException (empty message) before anything
        // is read or written.
        Preconditions.checkArgument(multiFollowConf.getMultiFollow() != null, "");

        SysConfig sysConfig = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.PRODUCT_LINE));

        if (sysConfig == null) {
            sysConfig = SysConfig.builder()
                    .num(idGen.getNum()).bizId(bizId).type(SysConfEnum.PRODUCT_LINE.getType()).build();
        }
        sysConfig.setContent(JSONObject.toJSONString(multiFollowConf));
        sysConfig.setBizId(LoginUtils.getCurrentUserBizId());
        sysConfig.setCorpId(LoginUtils.getCurrentUserCorpId());
        if (sysConfig.getId() == null) {
            sysConfig.setCreateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfig.setCreateTime(new Date());
            sysConfigMapper.insert(sysConfig);
        } else {
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfigMapper.updateById(sysConfig);
        }
    }


    @Override
    public ReleaseConf getReleaseConf(Long bizId) {
        // Stored under the TRANSFER type; a missing row yields a ReleaseConf from its no-arg
        // constructor.
        SysConfig config = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.TRANSFER));
        ReleaseConf releaseConf = config != null ? JSONObject.parseObject(config.getContent(), ReleaseConf.class)
                : new ReleaseConf();

        return releaseConf;
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public void releaseConfSave(ReleaseConf releaseConf, Long bizId) {
        // Saved as given, with no field validation, through the shared insert-or-update tail.
        SysConfig sysConfig = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.TRANSFER));

        if (sysConfig == null) {
            sysConfig = SysConfig.builder()
                    .num(idGen.getNum()).bizId(bizId).type(SysConfEnum.TRANSFER.getType()).build();
        }
        sysConfig.setContent(JSONObject.toJSONString(releaseConf));
        sysConfig.setBizId(LoginUtils.getCurrentUserBizId());
        sysConfig.setCorpId(LoginUtils.getCurrentUserCorpId());
        if (sysConfig.getId() == null) {
            sysConfig.setCreateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfig.setCreateTime(new Date());
            sysConfigMapper.insert(sysConfig);
        } else {
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfigMapper.updateById(sysConfig);
        }
    }

    @Override
    public OrderAmountConf getOrderAmountConf(Long bizId) {
        // A missing row gives a builder-built DTO; stored content is parsed without filling
        // defaults.
        SysConfig config = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.ORDER_AMOUNT));
        if (config == null) {
            OrderAmountConf orderAmountConf = OrderAmountConf.builder().build();

            return orderAmountConf;
        } else {
            OrderAmountConf orderAmountConf = JSONObject.parseObject(config.getContent(), OrderAmountConf.class);

            return orderAmountConf;
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void orderAmountConfSave(OrderAmountConf orderAmountConf, Long bizId) {
        // orderFlushAmount must be present; the other fields are stored unchecked.
        Preconditions.checkArgument(orderAmountConf.getOrderFlushAmount() != null);

        SysConfig sysConfig = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.ORDER_AMOUNT));
        if (sysConfig == null) {
            sysConfig = SysConfig.builder()
                    .num(idGen.getNum()).bizId(bizId).type(SysConfEnum.ORDER_AMOUNT.getType()).build();
        }
        sysConfig.setContent(JSONObject.toJSONString(orderAmountConf));
        sysConfig.setBizId(LoginUtils.getCurrentUserBizId());
        sysConfig.setCorpId(LoginUtils.getCurrentUserCorpId());
        if (sysConfig.getId() == null) {
            sysConfig.setCreateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfig.setCreateTime(new Date());
            sysConfigMapper.insert(sysConfig);
        } else {
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfigMapper.updateById(sysConfig);
        }
    }


    @Override
    public MobileEncryConf getMobileEncryConf(Long bizId) {
        // Returns the stored DTO or a builder default; listMobileEncry and detailListMobileEncry
        // do not read this row.
        SysConfig config = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.MOBILE_ENCRYPT));
        MobileEncryConf mobileEncryConf = config != null ? JSONObject.parseObject(config.getContent(), MobileEncryConf.class)
                : MobileEncryConf.builder().build();
        return mobileEncryConf;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void mobileEncryConfSave(MobileEncryConf mobileEncryConf, Long bizId) {
        SysConfig sysConfig = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.MOBILE_ENCRYPT));
        if (sysConfig == null) {
            sysConfig = SysConfig.builder()
                    .num(idGen.getNum()).bizId(bizId).type(SysConfEnum.MOBILE_ENCRYPT.getType()).build();
        }
        sysConfig.setContent(JSONObject.toJSONString(mobileEncryConf));
        sysConfig.setBizId(LoginUtils.getCurrentUserBizId());
        sysConfig.setCorpId(LoginUtils.getCurrentUserCorpId());
        if (sysConfig.getId() == null) {
            sysConfig.setCreateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfig.setCreateTime(new Date());
            sysConfigMapper.insert(sysConfig);
        } else {
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfigMapper.updateById(sysConfig);
        }
    }

    @Override
    public SalesAreaSwitch getSalesAreaSwitch(Long bizId) {
        SysConfig config = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.SALES_AREA));
        // Without a row, the area switch reports isOpen 0.
        SalesAreaSwitch salesAreaSwitch = config != null ?
                JSONObject.parseObject(config.getContent(), SalesAreaSwitch.class) : SalesAreaSwitch.builder().isOpen(0).build();
        return salesAreaSwitch;
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public void salesAreaSwitchSave(SalesAreaSwitch salesAreaSwitch, Long bizId) {
        SysConfig sysConfig = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.SALES_AREA));
        if (sysConfig == null) {
            sysConfig = SysConfig.builder()
                    .num(idGen.getNum()).bizId(bizId).type(SysConfEnum.SALES_AREA.getType()).build();
        }
        sysConfig.setContent(JSONObject.toJSONString(salesAreaSwitch));
        sysConfig.setBizId(LoginUtils.getCurrentUserBizId());
        sysConfig.setCorpId(LoginUtils.getCurrentUserCorpId());
        if (sysConfig.getId() == null) {
            sysConfig.setCreateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfig.setCreateTime(new Date());
            sysConfigMapper.insert(sysConfig);
        } else {
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfigMapper.updateById(sysConfig);
        }
    }

    @Override
    public ShuffleRuleDefault getShuffleRuleDefault(Long bizId) {
        SysConfig config = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.SHUFFLE_RULE));
        // A missing row, or content that parses to null, gives option 0 with no audit fields.
        ShuffleRuleDefault shuffleRuleDefault = config != null ?
                JSONObject.parseObject(config.getContent(), ShuffleRuleDefault.class) : null;
        if (shuffleRuleDefault == null) {
            shuffleRuleDefault = ShuffleRuleDefault.builder()
                    .option(0).build();
        } else {
            // For a stored rule, the updater name is looked up by the row's updateBy through a
            // single-id name map; an unknown user leaves the name null.
            shuffleRuleDefault.setUpdateTime(config.getUpdateTime());
            shuffleRuleDefault.setUpdateByName(scrmUserService.getNameByIds(Sets.newHashSet(config.getUpdateBy())).get(config.getUpdateBy()));
        }
        return shuffleRuleDefault;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void shuffleRuleDefaultSave(ShuffleRuleDefault shuffleRuleDefault, Long bizId) {
        // Option 2 requires a non-empty member list; other options accept an empty one.
        if (shuffleRuleDefault.getOption() == 2) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(shuffleRuleDefault.getMemberInfos()), "member is null");
        }
        SysConfig sysConfig = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.SHUFFLE_RULE));
        if (sysConfig == null) {
            sysConfig = SysConfig.builder()
                    .num(idGen.getNum()).bizId(bizId).type(SysConfEnum.SHUFFLE_RULE.getType()).build();
        }
        sysConfig.setContent(JSONObject.toJSONString(shuffleRuleDefault));
        sysConfig.setBizId(LoginUtils.getCurrentUserBizId());
        sysConfig.setCorpId(LoginUtils.getCurrentUserCorpId());
        if (sysConfig.getId() == null) {
            sysConfig.setCreateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfig.setCreateTime(new Date());
            sysConfigMapper.insert(sysConfig);
        } else {
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfigMapper.updateById(sysConfig);
        }

    }

    @Override
    public AllocRuleDefault getAllocRuleDefault(Long bizId) {
        SysConfig config = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.ALLOC_RULE));
        // The default is option 0 with mode ROUND; only a stored rule gets its update time and
        // updater name filled from the row.
        AllocRuleDefault allocRuleDefault = config != null ?
                JSONObject.parseObject(config.getContent(), AllocRuleDefault.class) : null;
        if (allocRuleDefault == null) {
            allocRuleDefault = AllocRuleDefault.builder()
                    .option(0)
                    .allocMode(AllocMode.ROUND.getValue())
                    .build();
        } else {
            allocRuleDefault.setUpdateTime(config.getUpdateTime());
            allocRuleDefault.setUpdateByName(scrmUserService.getNameByIds(Sets.newHashSet(config.getUpdateBy())).get(config.getUpdateBy()));
        }
        return allocRuleDefault;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void allocRuleDefaultSave(AllocRuleDefault allocRuleDefault, Long bizId) {
        log.info("save allocRuleDefault, allocRuleDefault:{}, bizId:{}", allocRuleDefault, bizId);
        // Any positive option requires members, unlike the shuffle rule, which checks this only
        // for option 2.
        if (allocRuleDefault.getOption() >0) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(allocRuleDefault.getMemberInfos()), "member is null");
        }
        SysConfig sysConfig = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.ALLOC_RULE));
        if (sysConfig == null) {
            sysConfig = SysConfig.builder()
                    .num(idGen.getNum()).bizId(bizId).type(SysConfEnum.ALLOC_RULE.getType()).build();
        }
        // The previous content is captured before it is overwritten so the Redis repair below can
        // compare old and new rules. For a new row it is null, but that path inserts and never
        // reaches the comparison.
        String content = sysConfig.getContent();
        sysConfig.setContent(JSONObject.toJSONString(allocRuleDefault));
        sysConfig.setBizId(LoginUtils.getCurrentUserBizId());
        sysConfig.setCorpId(LoginUtils.getCurrentUserCorpId());
        if (sysConfig.getId() == null) {
            sysConfig.setCreateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfig.setCreateTime(new Date());
            sysConfigMapper.insert(sysConfig);
        } else {
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfigMapper.updateById(sysConfig);
            //和redis里面的allocIds有变化，需要更新redis
            boolean changed = isChanged(allocRuleDefault, JSONObject.parseObject(content, AllocRuleDefault.class));

            // Redis is rewritten only when an allocation entry already exists for the enterprise
            // under 0L and isChanged reports a difference; otherwise only the saved row changes.
            if (leadsAllocRedisSupport.exist(bizId, 0L) && changed) {
                log.info("mod allocRuleDefault, redisAllocIds has change, need repair");
                // Member ids are resolved from member nums: option 2 through the user lookup,
                // option 1 through the node lookup; any other option leaves memberIds null.
                // Example: option 1 with two nums that both resolve gives two ids, in the order of
                // the node map's values.
                List<StrIdAndNameDto> memberInfos = Optional.ofNullable(allocRuleDefault.getMemberInfos()).orElse(Lists.newArrayList());
                List<String> memberNums = memberInfos.stream().map(StrIdAndNameDto::getId).collect(Collectors.toList());

                List<Long> memberIds = null;
                if (allocRuleDefault.getOption() == 2) {
                    List<UserSimpleInfo> userInfos = scrmUserService.getUserInfoByNums(memberNums);
                    memberIds = userInfos.stream().map(UserSimpleInfo::getId).collect(Collectors.toList());
                } else if (allocRuleDefault.getOption() == 1) {
                    Map<String, Long> numIdMap = nodeService.getIdByNums(bizId, memberNums);
                    memberIds = new ArrayList<>(numIdMap.values());
                }

                // If no member resolves, the Redis entry keeps its old members while the database
                // row already holds the new rule.
                if (CollectionUtils.isEmpty(memberIds)) {
                    return;
                }

                //评估alloc 用平均分配
                leadsAllocRedisSupport.setRedisAllocKey(bizId, 0L, memberIds, AllocMode.AVERAGE.getValue(), Lists.newArrayList());
            }
        }
    }

    /**
     * Decides whether the new rule differs from the stored one. A != difference in allocMode
     * counts as a change. With equal modes, a new option 0 never counts; a different option
     * counts; with equal options, the member lists count as unchanged only when they have equal
     * size and the new set contains every stored member. Example: stored [A,B] and new [B,A] with
     * equal elements give unchanged; new [A,C] gives changed.
     */
    private boolean isChanged(AllocRuleDefault allocRuleDefault, AllocRuleDefault exist) {
        boolean changed = false;
        if (allocRuleDefault.getAllocMode() != exist.getAllocMode()) {
            changed = true;
        } else {
            if (allocRuleDefault.getOption() == 0) {
                return false;
            }
            if (allocRuleDefault.getOption()!= exist.getOption()) {
                changed = true;
            } else {
                List<StrIdAndNameDto> memberInfos = allocRuleDefault.getMemberInfos();
                List<StrIdAndNameDto> allocMemberInfos = exist.getMemberInfos();
                // Equal size plus set containment decides the outcome; the loop after it checks
                // each new member against the stored list before an unchanged result is returned.
                if (memberInfos.size() == allocMemberInfos.size() && Sets.newHashSet(memberInfos).containsAll(Sets.newHashSet(allocMemberInfos))) {

                    for(StrIdAndNameDto memberInfo:memberInfos) {
                        if (!allocMemberInfos.contains(memberInfo)) {
                            changed = true;
                            return changed;
                        }
                    }

                } else {
                    changed = true;
                    return changed;
                }
            }
        }
        return changed;
    }

    /**
     * Both the list check and the detail check return the same setting-service flag for the
     * enterprise.
     */
    @Override
    public boolean listMobileEncry(Long bizId) {
        return settingService.getMobileEncrypt(bizId);
    }

    @Override
    public boolean detailListMobileEncry(Long bizId) {
        return settingService.getMobileEncrypt(bizId);
    }

    /**
     * Selects the config row for an enterprise and setting type; type is backtick-quoted as a
     * column identifier. Every getter and save uses selectOne with this filter, so each pair is
     * expected to match at most one row.
     */
    private QueryWrapper<SysConfig> queryWrapper(Long bizId, SysConfEnum sysConfEnum) {
        return new QueryWrapper<SysConfig>().eq("biz_id", bizId)
                .eq("`type`", sysConfEnum.getType())
                ;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void followActionConfSave(FollowActionConf followActionConf, Long bizId) {
        // Follow-action flags are saved as given through the shared insert-or-update tail; the
        // three boolean checks below read them back through toConf.
        SysConfig sysConfig = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.FOLLOW_ACTION));
        if (sysConfig == null) {
            sysConfig = SysConfig.builder()
                    .num(idGen.getNum()).bizId(bizId).type(SysConfEnum.FOLLOW_ACTION.getType()).build();
        }
        sysConfig.setContent(JSONObject.toJSONString(followActionConf));
        sysConfig.setBizId(LoginUtils.getCurrentUserBizId());
        sysConfig.setCorpId(LoginUtils.getCurrentUserCorpId());
        if (sysConfig.getId() == null) {
            sysConfig.setCreateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfig.setCreateTime(new Date());
            sysConfigMapper.insert(sysConfig);
        } else {
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfigMapper.updateById(sysConfig);
        }
    }

    @Override
    public boolean isCallAsFollowCount(Long bizId) {
        // True only when the stored call flag equals 1; the flags come from toConf, which returns
        // a builder default when there is no row.
        FollowActionConf conf = toConf(bizId);
        return conf.getCall() == NumberUtils.INTEGER_ONE.intValue();
    }

    @Override
    public boolean isSmsAsFollowCount(Long bizId) {
        FollowActionConf conf = toConf(bizId);
        return conf.getSms() == NumberUtils.INTEGER_ONE.intValue();
    }

    @Override
    public boolean isWeworkChatAsFollowCount(Long bizId) {
        FollowActionConf conf = toConf(bizId);
        return conf.getWeworkChat() == NumberUtils.INTEGER_ONE.intValue();
    }

    @Override
    public List<NoRepeatFieldConf> getNoRepeatFieldConf(Long bizId) {
        // Without a row, the initial field list from initNoRepeatFieldConf is returned, so callers
        // see the built-in fields before any save.
        SysConfig config = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.NO_REPEAT_FIELD));
        NoRepeatFieldListConf noRepeatFieldListConf = config != null ?
                JSONObject.parseObject(config.getContent(), NoRepeatFieldListConf.class)
                : NoRepeatFieldListConf.builder().fields(NoRepeatFieldListConf.initNoRepeatFieldConf()).build();
        return noRepeatFieldListConf.getFields();
    }

    /**
     * Unlike the other saves this method carries no transaction annotation, so the config write
     * and the lead-field update below are not grouped into one transaction by this method.
     */
    @Override
    public void noRepeatFieldConfSave(NoRepeatFieldConf noRepeatFieldConf, Long bizId){
        log.info("save noRepeatFieldConf:{},bizId:{}",noRepeatFieldConf,bizId);
        SysConfig sysConfig = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.NO_REPEAT_FIELD));
        List<NoRepeatFieldConf> fields = null;
        // A first save starts from the initial field list, so the toggled field is stored
        // alongside the other built-in fields.
        if (sysConfig == null) {
            sysConfig = SysConfig.builder()
                    .num(idGen.getNum()).bizId(bizId).type(SysConfEnum.NO_REPEAT_FIELD.getType()).build();
            fields = NoRepeatFieldListConf.initNoRepeatFieldConf();
        } else {
            fields = JSONObject.parseObject(sysConfig.getContent(), NoRepeatFieldListConf.class).getFields();
        }
        // Only entries whose field name equals the incoming one take its isOpen value; an unknown
        // name leaves the list unchanged, and it is still written back.
        fields.forEach(field -> {
            if (field.getField().equals(noRepeatFieldConf.getField())) {
                field.setIsOpen(noRepeatFieldConf.getIsOpen());
            }
        });
        NoRepeatFieldListConf noRepeatFieldListConf = new NoRepeatFieldListConf();
        noRepeatFieldListConf.setFields(fields);
        sysConfig.setContent(JSONObject.toJSONString(noRepeatFieldListConf));
        sysConfig.setBizId(LoginUtils.getCurrentUserBizId());
        sysConfig.setCorpId(LoginUtils.getCurrentUserCorpId());
        if (sysConfig.getId() == null) {
            sysConfig.setCreateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfig.setCreateTime(new Date());
            sysConfigMapper.insert(sysConfig);
        } else {
            sysConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            sysConfig.setUpdateTime(new Date());
            sysConfigMapper.updateById(sysConfig);
        }
        // 更新系统内置字段
        LeadsConfig leadsConfig = leadsConfigMapper.selectOne(Wrappers.<LeadsConfig>query()
                .eq("biz_id", bizId).eq("field_name", noRepeatFieldConf.getField()));
        // With no lead config row for that field nothing more happens; otherwise only its updater
        // and update time change, and no field values are altered here.
        if (leadsConfig == null) {
            return;
        }
        leadsConfig.setUpdateBy(LoginUtils.getCurrentUserId());
        leadsConfig.setUpdateTime(new Date());
        leadsConfigMapper.updateById(leadsConfig);
    }

    @Override
    public boolean openNoRepeat(Long bizId, String fieldName) {
        // Returns true only when some entry is both open (isOpen 1) and named fieldName; a field
        // absent from the list reads as not open.
        List<NoRepeatFieldConf> noRepeatFieldConfs = getNoRepeatFieldConf(bizId);
        Optional<NoRepeatFieldConf> nameNoRepeatFieldConf = noRepeatFieldConfs.stream().filter(noRepeatFieldConf -> noRepeatFieldConf.getIsOpen() == 1
                && noRepeatFieldConf.getField().equals(fieldName)).findAny();
        if (nameNoRepeatFieldConf.isPresent()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    @Override
    public FollowActionConf getFollowActionConf(Long bizId){
        return toConf(bizId);
    }

    /**
     * Shared reader for the follow-action flags; with no row the builder default is returned
     * without filling any values.
     */
    private FollowActionConf toConf(Long bizId){
        SysConfig config = sysConfigMapper.selectOne(queryWrapper(bizId, SysConfEnum.FOLLOW_ACTION));
        return config != null ?
                JSONObject.parseObject(config.getContent(), FollowActionConf.class)
                : FollowActionConf.builder().build();
    }
}
