/*
 * Finds where a customer's lead sits for a product line, starting from a customer found by mobile
 * or by name. whereIs and whereIsName both start from NEW_LEADS and return it unchanged when no
 * customer matches; otherwise whereIsCustomer fills the same WhereDto. That method checks the raw
 * and assigned lead tables, then the abandon, public and department libraries, then the bindings,
 * and the first hit sets WhereIs. An assigned lead found in none of these is reported as
 * SHUFFLE_LIB.
 */
package cn.mirevo.crm.sal.imports.service.impl;

import cn.mirevo.crm.common.enums.WhereIs;
import cn.mirevo.crm.common.utils.StopWatchDto;
import cn.mirevo.crm.dal.config.mapper.ProductLineMapper;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.AbandonLibMapper;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTagMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.sal.imports.dto.resp.WhereDto;
import cn.mirevo.crm.sal.imports.service.LeadsWhereService;

import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.ScrmTagService;
import com.kuaike.scrm.common.service.ScrmUserService;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 根据customer表的手机号或姓名，查询对应销售线下的线索是怎么分配的，在哪个库
 */
@Service
public class LeadsWhereServiceImpl implements LeadsWhereService {
    private static final Logger log = LoggerFactory.getLogger(LeadsWhereServiceImpl.class);
    @Autowired
    private CustomerLibMapper customerLibMapper;
    @Autowired
    private RawLeadsLibMapper rawLeadsLibMapper;
    @Autowired
    private LeadsLibMapper leadsLibMapper;
    @Autowired
    private PublicLibMapper publicLibMapper;
    @Autowired
    private DeptLibMapper deptLibMapper;
    @Autowired
    private AbandonLibMapper abandonLibMapper;
    @Autowired
    private LeadsBindingInfoMapper leadsBindingInfoMapper;
    @Autowired
    private LeadsTagMapper leadsTagMapper;
    @Autowired
    private ProductLineMapper productLineMapper;
    @Autowired
    private AreaService areaService;
    @Autowired
    private ScrmChannelService scrmChannelService;
    @Autowired
    private ScrmStageService scrmStageService;
    @Autowired
    private ScrmTagService scrmTagService;
    @Autowired
    private ScrmUserService scrmUserService;

    @Override
    public WhereDto whereIs(Long bizId, String mobile, Long productLineId) {
        log.info("whereIs bizId:{} mobile:{} productLineId:{}", bizId, mobile, productLineId);
        WhereDto result = new WhereDto();
        // 默认是NEW，当中没有此手机号，必然是新增的线索，但有可能存在于原始库中
        result.setWhereIs(WhereIs.NEW_LEADS);

        // 检查此线索是否已存在客户表
        CustomerLib customer = customerLibMapper.selectByMobile(bizId, mobile);
        if (customer == null) {
            log.info("customer not found, bizId={}, mobile={}", bizId, mobile);
            return result;
        }
        return whereIsCustomer(result, customer, productLineId);
    }

    @Override
    public WhereDto whereIsName(Long bizId, String name, Long productLineId) {
        // The timer records each step; print is called on every return path, so the timings are
        // logged once per call.
        StopWatchDto timer = new StopWatchDto("whereIsName", true, log);
        WhereDto result = new WhereDto();
        // 默认是NEW，当中没有此姓名，必然是新增的线索，但有可能存在于原始库中
        result.setWhereIs(WhereIs.NEW_LEADS);

        // 检查此线索是否已存在客户表
        timer.start("selectCustomerLibByName");
        CustomerLib customer = customerLibMapper.selectByName(bizId, name);
        timer.stop();
        if (customer == null) {
            log.info("customer not found, bizId={}, name={}", bizId, name);
            timer.print();
            return result;
        }
        timer.start("whereIsCustomer");
        WhereDto whereDto = whereIsCustomer(result, customer, productLineId);
        timer.stop();

        timer.print();
        return whereDto;
    }

    /**
     * Fills in and returns the caller's result object. bizId is read from the customer row rather
     * than passed in.
     */
    private WhereDto whereIsCustomer(WhereDto result, CustomerLib customer, Long productLineId) {
        result.setCustomer(customer);

        // 检查此线索是否已存在线索表
        Long customerId = customer.getId();
        Long bizId = customer.getBizId();

        StopWatchDto timer = new StopWatchDto("whereIsCustomer", true, log);
        // 原始库
        timer.start("selectByCustomerIdAndProductLineId");
        // The raw lookup always runs but is used only when there is no assigned lead; both lookups
        // share one timer label.
        RawLeadsLib rawLeads = rawLeadsLibMapper.selectByCustomerIdAndProductLineId(bizId, customerId, productLineId);
        timer.stop();

        // 已分配
        timer.start("selectByCustomerIdAndProductLineId");
        LeadsLib leads = leadsLibMapper.selectByCustomerIdAndProductLineId(bizId, customerId, productLineId);
        timer.stop();

        // With no assigned lead, the result is SHUFFLE_LIB with the raw lead if one exists.
        // Otherwise it stays NEW_LEADS, with the customer still set.
        if (leads == null) {
            if (rawLeads != null) {
                log.info("found raw leads, bizId={}, customerId={}, productLineId={}, rawLeads.id={}",
                        bizId, customerId, productLineId, rawLeads.getId());
                result.setWhereIs(WhereIs.SHUFFLE_LIB);
                result.setExistsRawLeads(rawLeads);
            } else {
                log.info("leads not found, bizId={}, customerId={}, productLineId={}", bizId, customerId, productLineId);
            }
            timer.print();
            return result;
        } else {
            result.setLeads(leads);
        }

        // leadsId
        List<Long> ids = Collections.singletonList(leads.getId());

        // 绑定信息
        timer.start("selectLeadsBindingInfoByLeadsIds");
        // Bindings are stored before the library checks, so the result carries them whichever
        // library wins.
        List<LeadsBindingInfo> bindings = leadsBindingInfoMapper.selectByLeadsIds(bizId, ids);
        timer.stop();

        result.setBindings(bindings);

        timer.start("selectAbandonLibByLeadsIds");
        // Abandon is checked before public and department, so a lead present in several is
        // reported as ABANDON_LIB. Only the first row of each list is kept.
        List<AbandonLib> abandonLibs = abandonLibMapper.selectByLeadsIds(bizId, ids);
        timer.stop();
        if (CollectionUtils.isNotEmpty(abandonLibs)) {
            result.setWhereIs(WhereIs.ABANDON_LIB);
            result.setAbandonLib(abandonLibs.get(0));
            timer.print();
            return result;
        }

        timer.start("selectPublicLibByLeadsIds");
        List<PublicLib> publicLibs = publicLibMapper.selectByLeadsIds(bizId, ids);
        timer.stop();
        if (CollectionUtils.isNotEmpty(publicLibs)) {
            result.setWhereIs(WhereIs.PUBLIC_LIB);
            result.setPublicLib(publicLibs.get(0));
            timer.print();
            return result;
        }

        timer.start("selectDeptLibByLeadsIds");
        List<DeptLib> deptLibs = deptLibMapper.selectByLeadsIds(bizId, ids);
        timer.stop();
        if (CollectionUtils.isNotEmpty(deptLibs)) {
            result.setWhereIs(WhereIs.DEPT_LIB);
            result.setDeptLib(deptLibs.get(0));
            timer.print();
            return result;
        }

        // No library row but at least one binding means the lead is privately held.
        if (CollectionUtils.isNotEmpty(bindings)) {
            result.setWhereIs(WhereIs.PRIVATE_LIB);
            timer.print();
            return result;
        }
        // An assigned lead with no library row and no binding is reported as SHUFFLE_LIB, like the
        // raw-only case, but existsRawLeads stays unset here.
        log.info("未分配的线索:{}", leads.getId());
        result.setWhereIs(WhereIs.SHUFFLE_LIB);
        timer.print();
        return result;
    }
}
