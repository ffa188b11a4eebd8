/*
 * Synchronises global-lib rows, keyed by tenant and contact number (num), from a list of requests.
 * Existing rows for a num are updated in place and the rest are inserted, all in one transaction.
 * Lead customer ids and existing rows are each looked up once for the whole list, before any
 * write. Writes and deletes go out in batches of at most 300 rows.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.dal.leads.entity.GlobalLib;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.GlobalLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.sal.leads.dto.req.GlobalLibReq;
import cn.mirevo.crm.sal.leads.service.GlobalLibService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GlobalLibServiceImpl implements GlobalLibService {
    private static final Logger log = LoggerFactory.getLogger(GlobalLibServiceImpl.class);

    @Autowired
    private GlobalLibMapper globalLibMapper;
    @Autowired
    private LeadsLibMapper leadsLibMapper;

    @Override
    @Transactional
    public void insertOrUpdate(Long bizId, List<GlobalLibReq> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        log.info("insertOrUpdateDb: globalLib,  bizId:{}, list:{}", bizId, list);

        Set<String> queryNums = Sets.newHashSet();
        Set<Long> reqLeadsIds = Sets.newHashSet();
        for (GlobalLibReq entity : list) {
            // Validation runs on every request before the first database read, so if it throws,
            // nothing has been queried or written.
            entity.validate();
            queryNums.add(entity.getNum());
            reqLeadsIds.add(entity.getLeadsId());
        }
        List<LeadsLib> reqLeadsList = leadsLibMapper.getByIds(bizId, reqLeadsIds);
        // Only leads with a customer id enter the map. A lead without one, or one not found for
        // this tenant, leaves customerId null below. A duplicate lead id from the query would make
        // toMap throw IllegalStateException.
        Map<Long, Long> id2CustomerIdMap = reqLeadsList.stream().filter(a -> a.getCustomerId() != null).collect(Collectors.toMap(LeadsLib::getId, LeadsLib::getCustomerId));

        List<GlobalLib> existList = globalLibMapper.selectList(Wrappers.<GlobalLib>query().eq("biz_id", bizId).in("num", queryNums));
        // If several stored rows share a num, the merge function keeps the last one returned, and
        // only that row is updated.
        Map<String, GlobalLib> existGlobalMap = existList.stream().collect(Collectors.toMap(GlobalLib::getNum, a -> a, (k1, k2) -> k2));
        List<GlobalLib> insertList = Lists.newArrayList();
        List<GlobalLib> updateList = Lists.newArrayList();
        for (GlobalLibReq reqGlobalLib : list) {
            String num = reqGlobalLib.getNum();
            Long leadsId = reqGlobalLib.getLeadsId();
            Long customerId = id2CustomerIdMap.get(leadsId);
            // Two requests with the same existing num both modify the same object. The later
            // request's values win, and the object appears twice in updateList.
            if (existGlobalMap.containsKey(num)) {
                GlobalLib existGlobalLib = existGlobalMap.get(num);
                updateGlobalLib(existGlobalLib, reqGlobalLib);
                //客户id
                if (customerId != null) {
                    // A null customer id leaves the stored one unchanged rather than clearing it.
                    existGlobalLib.setCustomerId(customerId);
                }
                updateList.add(existGlobalLib);
            } else {
                // The new row takes its tenant from the request itself, not from the bizId
                // argument used for the lookups above.
                GlobalLib newGlobalLib = newGlobalLib(reqGlobalLib);
                //客户id
                if (customerId != null) {
                    newGlobalLib.setCustomerId(customerId);
                }

                insertList.add(newGlobalLib);
            }
        }
        log.info("insertOrUpdateDb: 新增或更新数据，insertList:{}, updateList:{}", insertList, updateList);
        if (CollectionUtils.isNotEmpty(insertList)) {
            // Example: 650 rows go out as batches of 300, 300 and 50. Because the method is
            // transactional, a runtime exception from any batch rolls back the earlier batches and
            // the updates too.
            Lists.partition(insertList, 300).forEach(it -> globalLibMapper.batchInsert(it));
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            Lists.partition(updateList, 300).forEach(it -> globalLibMapper.batchUpdate(it));
        }
    }

    @Override
    public void delete(Long bizId, List<String> nums) {
        log.info("delete: globalLib, 删除数据, bizId:{}, nums:{}", bizId, nums);
        if (CollectionUtils.isNotEmpty(nums)) {
            // Each chunk of up to 300 nums is a separate delete statement scoped to the tenant; a
            // null or empty list does nothing.
            Lists.partition(nums, 300).forEach(it -> globalLibMapper.delete(new QueryWrapper<GlobalLib>().eq("biz_id", bizId).in("num", it)));
        }
    }

    /**
     * Copies every request field except the customer id, which insertOrUpdate sets afterwards from
     * the lead lookup.
     */
    private GlobalLib newGlobalLib(GlobalLibReq req) {
        GlobalLib globalLib = new GlobalLib();
        //租户id
        globalLib.setBizId(req.getBizId());
        //表名
        globalLib.setTbName(req.getTbName());
        //表主键id
        globalLib.setTbId(req.getTbId());
        //联系方式
        globalLib.setNum(req.getNum());
        //冗余流转信息
        globalLib.setJoinDeptLibId(req.getJoinDeptLibId());
        globalLib.setJoinPublicLibId(req.getJoinPublicLibId());
        globalLib.setJoinAbandonLibId(req.getJoinAbandonLibId());
        globalLib.setJoinRawLeadsLibId(req.getJoinRawLeadsLibId());
        globalLib.setJoinLeadsBindingInfoId(req.getJoinLeadsBindingInfoId());
        //线索库id
        globalLib.setLeadsId(req.getLeadsId());
        globalLib.setCreateBy(req.getCreateBy());
        globalLib.setCreateTime(req.getCreateTime());
        globalLib.setUpdateBy(req.getUpdateBy());
        globalLib.setUpdateTime(req.getUpdateTime());
        return globalLib;
    }

    /**
     * Overwrites the lead id, the flow fields and all audit fields, including the creation ones.
     * Num, table name, table id, tenant and customer id keep their stored values.
     */
    private void updateGlobalLib(GlobalLib oldLib, GlobalLibReq newLib) {
        //线索库id
        oldLib.setLeadsId(newLib.getLeadsId());
        oldLib.setJoinDeptLibId(newLib.getJoinDeptLibId());
        oldLib.setJoinPublicLibId(newLib.getJoinPublicLibId());
        oldLib.setJoinAbandonLibId(newLib.getJoinAbandonLibId());
        oldLib.setJoinRawLeadsLibId(newLib.getJoinRawLeadsLibId());
        oldLib.setJoinLeadsBindingInfoId(newLib.getJoinLeadsBindingInfoId());
        oldLib.setCreateBy(newLib.getCreateBy());
        oldLib.setCreateTime(newLib.getCreateTime());
        oldLib.setUpdateBy(newLib.getUpdateBy());
        oldLib.setUpdateTime(newLib.getUpdateTime());
    }
}
