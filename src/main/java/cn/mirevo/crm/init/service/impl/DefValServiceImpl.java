/*
 * Seeds a new business with default CRM data: lead field configuration, a default product line, a
 * sales-area rule covering every province, and a default lead-transfer rule. It then starts two
 * history syncs. initialize loads the business and its root node once, then runs each step only
 * while InitStepService reports it not done. It marks a defaults step done after its helper
 * returns. Each helper also checks for existing rows and returns early, so a rerun with a lost
 * flag skips data already present. The contact-relation step is marked done only on a remote
 * success code, and this class never marks the ext-info step done.
 */
package cn.mirevo.crm.init.service.impl;

import cn.mirevo.crm.common.enums.LeadsFieldType;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.config.entity.LeadsConfig;
import cn.mirevo.crm.dal.config.entity.LeadsTransferRules;
import cn.mirevo.crm.dal.config.entity.ProductLine;
import cn.mirevo.crm.dal.config.entity.SalesAreaRules;
import cn.mirevo.crm.dal.config.mapper.LeadsConfigMapper;
import cn.mirevo.crm.dal.config.mapper.LeadsShuffleRulesMapper;
import cn.mirevo.crm.dal.config.mapper.LeadsTransferRulesMapper;
import cn.mirevo.crm.dal.config.mapper.ProductLineMapper;
import cn.mirevo.crm.dal.config.mapper.SalesAreaRulesMapper;
import cn.mirevo.crm.dal.config.mapper.SysConfigMapper;
import cn.mirevo.crm.init.service.DefValService;
import cn.mirevo.crm.init.service.InitStepService;
import cn.mirevo.crm.sal.leads.service.LeadsExtInfoService;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.kuaike.common.utils.ApiResult;
import com.kuaike.common.utils.HttpClientUtils;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.dto.resp.AreaDto;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service
public class DefValServiceImpl implements DefValService {

    private static final Logger log = LoggerFactory.getLogger(DefValServiceImpl.class);

    @Autowired
    private IdGen idGen;

    @Autowired
    private ProductLineMapper productLineMapper;

    @Autowired
    private LeadsShuffleRulesMapper leadsShuffleRulesMapper;

    @Autowired
    private LeadsTransferRulesMapper leadsTransferRulesMapper;

    @Autowired
    private LeadsConfigMapper leadsConfigMapper;

    @Autowired
    private SysConfigMapper sysConfigMapper;


    @Autowired
    private ScrmBizService scrmBizService;

    @Autowired
    private NodeService nodeService;

    @Autowired
    private InitStepService initStepService;

    @Resource
    private AreaService areaService;

    @Autowired
    private SalesAreaRulesMapper salesAreaRulesMapper;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    @Autowired
    private LeadsExtInfoService leadsExtInfoService;

    @Value("${kafka.topic.fetch.wcr.history}")
    private String fetchHistoryWCRTopic;

    /**
     * Path appended to scrmDomain to build the history-sync URL.
     */
    @Value("${init.fetch.history.wcr.url:/sync/crm/historyWCR.json}")
    private String initFetchHistoryWCRUrl;

    /**
     * Protocol and manager host properties joined end to end, so the sync URL is protocol + host +
     * path.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}")
    private String scrmDomain;

    /**
     * Always returns false, so initialize runs on every call and relies on the step flags and
     * existence checks to skip finished work.
     */
    @Override
    public boolean isInitialized(Long bizId) {
        return false;
    }

    @Override
    public void initialize(Long bizId) {
        // The result is dereferenced without a null check, so an unknown bizId fails with a
        // NullPointerException at the first pending defaults step.
        BizSimpleDto biz = scrmBizService.getById(bizId);
        // Root node id becomes dept_id for both the sales-area rule and the transfer rule.
        Long nodeId = nodeService.getRootNodeId(bizId);
        // 基本线索配置
        if (initStepService.notDone(DEFAULTS_LEADS_CONFIG)) {
            initLeadsConfig(bizId, biz.getCorpId());
            // Marked done only after the helper returns; if it throws, the flag stays unset and
            // the step is retried on the next call.
            initStepService.setIsDone(DEFAULTS_LEADS_CONFIG, true);
        }
        // 默认销售线
        if (initStepService.notDone(DEFAULTS_PRODUCT_LINE)) {
            initProductLine(bizId, biz.getCorpId());
            initStepService.setIsDone(DEFAULTS_PRODUCT_LINE, true);
        }
        // 默认销售区域
        if (initStepService.notDone(DEFAULTS_SALES_AREA)) {
            initSalesArea(bizId, biz.getCorpId(), nodeId);
            initStepService.setIsDone(DEFAULTS_SALES_AREA, true);
        }
        // 默认销转线规则
        if (initStepService.notDone(DEFAULTS_TRANSFER_RULE)) {
            initTransferRule(bizId, biz.getCorpId(), nodeId);
            initStepService.setIsDone(DEFAULTS_TRANSFER_RULE, true);
        }

        // 历史企微好友关系，成功后才标记完成
        if (initStepService.notDone(HISTORY_WEWORK_CONTACT_RELATION)) {
            // Marks its own step done only on success and swallows its failures, so the ext-info
            // step below still runs when this sync fails.
            fetchHistoryWCR(bizId);
        }

        // leads_ext_info
        if (initStepService.notDone(HISTORY_EXT_INFO)) {
            // Not marked done here, so this handler is called again on every initialize while the
            // flag stays unset; its exceptions propagate to the caller.
            leadsExtInfoService.handleLeadsData(bizId, null);
        }
    }

    /**
     * Inserts one default transfer rule for the root department, using user id -1 to stand for the
     * department as a whole.
     */
    private void initTransferRule(Long bizId, String corpId, Long nodeId) {
        log.info("init leads_transfer_tules, bizId={}, corpId={}, nodeId={}", bizId, corpId, nodeId);
        // lt("user_id", 0L) matches the -1 written below, so any negative-user rule already on
        // this department counts as the default and suppresses the insert.
        Long count = leadsTransferRulesMapper.selectCount(
                Wrappers.<LeadsTransferRules>query()
                        .eq("biz_id", bizId)
                        .eq("dept_id", nodeId).lt("user_id", 0L)
        );
        if (count != null && count > 0) {
            log.info("leads transfer rule exists, count={}", count);
            return;
        }
        LeadsTransferRules leadsTransferRules = new LeadsTransferRules();
        leadsTransferRules.setNum(idGen.getNum());
        leadsTransferRules.setBizId(bizId);
        leadsTransferRules.setCorpId(corpId);
        // -1 is the createBy and updateBy value for every row this class inserts.
        leadsTransferRules.setCreateBy(-1L);
        leadsTransferRules.setCreateTime(new Date());
        leadsTransferRules.setUpdateBy(-1L);
        leadsTransferRules.setUpdateTime(new Date());
        leadsTransferRules.setDeptId(nodeId);
        leadsTransferRules.setUserId(-1L);
        // Worked defaults: temp library holds 300 and private library 100. Temp periods are follow
        // 3 and contract 15, private periods 5 and 30, all with switch 1. Contract-library periods
        // 20 and 90 are stored with switch 0.
        leadsTransferRules.setTempLibCapacity(300);
        leadsTransferRules.setPrivateLibCapacity(100);
        leadsTransferRules.setTempLibFollowPeriodSwitch(1);
        leadsTransferRules.setTempLibFollowPeriod(3);
        leadsTransferRules.setTempLibContractPeriodSwitch(1);
        leadsTransferRules.setTempLibContractPeriod(15);
        leadsTransferRules.setPrivateLibFollowPeriodSwitch(1);
        leadsTransferRules.setPrivateLibFollowPeriod(5);
        leadsTransferRules.setPrivateLibContractPeriodSwitch(1);
        leadsTransferRules.setPrivateLibContractPeriod(30);
        leadsTransferRules.setContractLibFollowPeriodSwitch(0);
        leadsTransferRules.setContractLibFollowPeriod(20);
        leadsTransferRules.setContractLibContractPeriodSwitch(0);
        leadsTransferRules.setContractLibContractPeriod(90);
        leadsTransferRulesMapper.insert(leadsTransferRules);
    }

    private void initLeadsConfig(Long bizId, String corpId) {
        log.info("init leads_config, bizId={}, corpId={}", bizId, corpId);
        // Any existing leads_config row for the business skips the whole batch, whatever its
        // product line.
        Long count = leadsConfigMapper.selectCount(
                Wrappers.<LeadsConfig>query()
                        .eq("biz_id", bizId)
        );
        if (count != null && count > 0) {
            log.info("leads config exists, count={}", count);
            return;
        }
        // Builds 13 columns in one batch; 20 is only the initial list capacity.
        List<LeadsConfig> list = new ArrayList<>(20);
        // Arguments after corpId are seq, isRequired, isEnable, editable, isSystem, configType.
        // For example, name is seq 0, required, enabled, not editable, system, configType 0, while
        // the fields after mobile are optional and editable.
        list.add(newColumn(bizId, corpId, 0, 1, 1, 0, 1, 0, LeadsFieldType.TEXT, "name", "姓名"));
        list.add(newColumn(bizId, corpId, 1, 1, 1, 0, 1, 0, LeadsFieldType.TEXT, "mobile", "手机号"));
        list.add(newColumn(bizId, corpId, 2, 0, 1, 1, 1, 0, LeadsFieldType.TEXT, "id_num", "身份证号"));
        list.add(newColumn(bizId, corpId, 3, 0, 1, 1, 1, 0, LeadsFieldType.TEXT, "area_id", "所在城市"));
        list.add(newColumn(bizId, corpId, 4, 0, 1, 1, 1, 0, LeadsFieldType.INTEGER, "gender", "性别"));
        list.add(newColumn(bizId, corpId, 5, 0, 1, 1, 1, 0, LeadsFieldType.TEXT, "qq", "QQ"));
        list.add(newColumn(bizId, corpId, 6, 0, 1, 1, 1, 0, LeadsFieldType.TEXT, "wechat", "微信"));
        list.add(newColumn(bizId, corpId, 7, 0, 1, 1, 1, 0, LeadsFieldType.TEXT, "mail", "邮箱"));
        list.add(newColumn(bizId, corpId, 8, 0, 1, 1, 1, 0, LeadsFieldType.INTEGER, "age", "年龄"));
        list.add(newColumn(bizId, corpId, 9, 0, 1, 1, 1, 0, LeadsFieldType.TEXT, "graduated", "毕业院校"));
        list.add(newColumn(bizId, corpId, 10, 0, 1, 1, 1, 0, LeadsFieldType.TEXT, "education", "学历"));
        list.add(newColumn(bizId, corpId, 11, 0, 1, 1, 1, 0, LeadsFieldType.TEXT, "major", "专业"));
        // Seq jumps from 11 to 20 here, and this is the only column with configType 1.
        list.add(newColumn(bizId, corpId, 20, 0, 1, 1, 1, 1, LeadsFieldType.TEXT, "market_user_id", "推广人"));
        leadsConfigMapper.insertBatch(list);
    }

    private void initProductLine(Long bizId, String corpId) {
        log.info("init product line, bizId={}, corpId={}", bizId, corpId);
        // Returns if the business already has any product line from queryListByBizId.
        List<ProductLine> productLineList = productLineMapper.queryListByBizId(bizId);
        if (CollectionUtils.isNotEmpty(productLineList)) {
            return;
        }
        String name = "默认销售线";
        String remark = "默认销售线";
        // Second guard: a live (is_deleted 0) line with the default name also stops the insert.
        // MyBatis-Plus selectOne throws if more than one row matches.
        ProductLine productLine = productLineMapper.selectOne(Wrappers.<ProductLine>query()
                .eq("biz_id", bizId)
                .eq("name", name)
                .eq("is_deleted", 0)
        );
        if (productLine != null) {
            return;
        }
        productLine = new ProductLine();
        productLine.setNum(idGen.getNum());
        productLine.setBizId(bizId);
        productLine.setCorpId(corpId);
        productLine.setName(name);
        productLine.setRemark(remark);
        productLine.setCreateBy(-1L);
        productLine.setUpdateBy(-1L);
        productLine.setCreateTime(new Date());
        productLine.setUpdateTime(new Date());
        productLine.setIsDeleted(0);
        productLineMapper.insert(productLine);
    }

    /**
     * Creates one rule that assigns every province to the root department's first product line. It
     * is skipped if the business has any sales-area rule at all.
     */
    private void initSalesArea(Long bizId, String corpId, Long nodeId) {
        log.info("init sales area, bizId={}, corpId={}", bizId, corpId);
        List<SalesAreaRules> salesAreaRulesList = salesAreaRulesMapper.selectList(Wrappers.<SalesAreaRules>query()
                .eq("biz_id", bizId)
        );
        if (CollectionUtils.isNotEmpty(salesAreaRulesList)) {
            return;
        }
        List<ProductLine> productLines = productLineMapper.queryListByBizId(bizId);
        // Creates the product line directly, without setting its step flag, then reloads the list.
        // If it is still empty, get(0) below throws IndexOutOfBoundsException.
        if (CollectionUtils.isEmpty(productLines)) {
            initProductLine(bizId, corpId);
            productLines = productLineMapper.queryListByBizId(bizId);
        }

        List<AreaDto> province = areaService.getProvince();
        // Collected into a Set, so duplicate ids collapse and order is unspecified. For example,
        // ids a, b, a become "a,b" or "b,a" after the join below.
        Set<String> areaIds = province.stream().map(AreaDto::getId).collect(Collectors.toSet());

        SalesAreaRules rules = new SalesAreaRules();
        rules.setNum(idGen.getNum());
        rules.setBizId(bizId);
        rules.setCorpId(corpId);
        rules.setProductLineId(productLines.get(0).getId());
        rules.setDeptId(nodeId);
        rules.setUserId(-1L);
        rules.setAreaIds(Joiner.on(",").join(areaIds));
        rules.setCreateBy(-1L);
        rules.setUpdateBy(-1L);
        rules.setCreateTime(new Date());
        rules.setUpdateTime(new Date());
        salesAreaRulesMapper.insert(rules);
    }


    /**
     * Every column is stored with product line id 0 and the enum's getValue() as its type.
     */
    private LeadsConfig newColumn(Long bizId, String corpId, Integer seq, Integer isRequired, Integer isEnable,
                                  Integer editable, Integer isSystem, Integer configType, LeadsFieldType type, String fieldName, String name) {
        LeadsConfig leadsConfig = new LeadsConfig();
        leadsConfig.setNum(idGen.getNum());
        leadsConfig.setBizId(bizId);
        leadsConfig.setCorpId(corpId);
        leadsConfig.setProductLineId(0L);
        leadsConfig.setCreateBy(-1L);
        leadsConfig.setCreateTime(new Date());
        leadsConfig.setUpdateBy(-1L);
        leadsConfig.setUpdateTime(new Date());
        leadsConfig.setName(name);
        leadsConfig.setType(type.getValue());
        leadsConfig.setSeq(seq);
        leadsConfig.setFieldName(fieldName);
        leadsConfig.setIsRequired(isRequired);
        leadsConfig.setIsEnable(isEnable);
        leadsConfig.setIsSystem(isSystem);
        leadsConfig.setEditable(editable);
        leadsConfig.setConfigType(configType);
        return leadsConfig;
    }

    /**
     * Sends a GET to scrmDomain + initFetchHistoryWCRUrl with fetchType=1 and the bizId, parses
     * the body as ApiResult, and marks the step done only when the result is non-null with code 0.
     */
    private void fetchHistoryWCR(Long bizId) {
        String result = null;
        try {
            String url = this.scrmDomain + this.initFetchHistoryWCRUrl;
            Map<String, String> param = Maps.newHashMap();
            param.put("fetchType", "1");
            param.put("bizId", bizId.toString());
            log.info("fetch crm weworkContactRelation url:{} param:{}", url, param);
            result = HttpClientUtils.doGet(url, param);
            ApiResult apiResult = JSON.parseObject(result, ApiResult.class);
            if (Objects.nonNull(apiResult) && apiResult.getCode() == 0) {
                initStepService.setIsDone(HISTORY_WEWORK_CONTACT_RELATION, true);
            } else {
                log.error("当前同步 企微好友数据 不成功：{}", result);
            }
        } catch (Exception e) {
            log.info("调用回调转发异常：{}", e.getMessage());
        }
    }
}
