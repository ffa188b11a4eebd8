/*
 * Brings the stored bindings between one WeCom contact and CRM users in line with the relation the
 * SCRM contact service reports. leadsBindWework asks SCRM which users the contact maps to and
 * loads the active local rows for the same corp and contact. It inserts a row for each user
 * missing locally and hands the surplus rows to delBindWework, which sets their status to NO
 * rather than deleting them. buildEntity fills the new rows.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.enums.YnEnum;
import cn.mirevo.crm.dal.leads.entity.LeadsWeworkBindingRel;
import cn.mirevo.crm.dal.leads.mapper.LeadsWeworkBindingRelMapper;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.scrm.common.service.ScrmContactService;
import com.kuaike.scrm.common.service.dto.req.ScrmContactReq;
import com.kuaike.scrm.common.service.dto.resp.WeworkContactResp;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 线索绑定信息
 *
 */
@Slf4j
@Service
public class LeadsBindWeworkSupport {
    @Autowired
    private ScrmContactService scrmContactService;

    @Resource
    private LeadsWeworkBindingRelMapper leadsWeworkBindingRelMapper;

    /**
     * Fills only the identity and audit fields; create and update times both get the current time,
     * and the creator and updater are set to -1.
     */
    public LeadsWeworkBindingRel buildEntity(Long bizId, String corpId, String contactId, Long userId, String weworkUserId, String customerNum, Long leadsId) {
        LeadsWeworkBindingRel entity = new LeadsWeworkBindingRel();
        entity.setBizId(bizId);
        entity.setCorpId(corpId);
        entity.setLeadsId(leadsId);
        entity.setContactId(contactId);
        entity.setUserId(userId);
        entity.setWeworkUserId(weworkUserId);
        entity.setCustomerNum(customerNum);
        entity.setCreateBy(-1L);
        entity.setCreateTime(new Date());
        entity.setUpdateTime(new Date());
        entity.setUpdateBy(-1L);
        return entity;
    }

    /**
     * 按SCRM查询结果同步企微联系人的绑定关系：新增缺少的绑定，失效多余的绑定
     * 
     * @param contactId 企微联系人id
     * @param bizId 业务线
     * @param corpId 企微id
     * @param customerNum 客户编号
     */
    public void leadsBindWework(Long bizId, String corpId, String contactId, String customerNum) {
        // Without a contact id or business line there is nothing to query, so the call does
        // nothing.
        if (StringUtils.isBlank(contactId) || Objects.isNull(bizId))
            return;
        ScrmContactReq req = new ScrmContactReq();
        req.setBizId(bizId);
        req.setContactId(contactId);
        req.setCorpId(corpId);
        req.setUpstreamSys("crm");
        WeworkContactResp weworkContactResp = null;
        // A failing SCRM call is logged and swallowed, so the method falls through to the null
        // check and leaves local bindings untouched.
        try {
            weworkContactResp = scrmContactService.searchContactRelation(req);
            log.info("查询企微绑定关系：param:{}; resp{}", JSON.toJSONString(req), JSON.toJSONString(weworkContactResp));
        } catch (Exception e) {
            log.error("查询绑定关系异常：param:{}", JSON.toJSONString(req), e);
        }
        // A null response stops the method before any row changes, so a failed lookup never
        // invalidates existing bindings.
        if (Objects.isNull(weworkContactResp))
            return;
        QueryWrapper<LeadsWeworkBindingRel> wrapper = new QueryWrapper<>();
        wrapper = wrapper.eq("corp_id", corpId)
                .eq("contact_id", contactId)
                .eq("`status`", YnEnum.YES.getValue());
        List<LeadsWeworkBindingRel> exitBindInfo = leadsWeworkBindingRelMapper.selectList(wrapper);
        // The local query filters on corp and contact but not on bizId, so active rows from any
        // business line take part in the comparison.
        if (CollectionUtils.isEmpty(exitBindInfo) && MapUtils.isEmpty(weworkContactResp.getUserMapWeworkUserId())) {
            // 都为空，即不存在绑定关系，也不需要绑定关系
            return;
        }
        // 整理列表为Map结构
        Map<Long, List<LeadsWeworkBindingRel>> exitUsers = exitBindInfo.stream()
                .filter(item -> Objects.nonNull(item.getUserId()))
                .collect(Collectors.groupingBy(LeadsWeworkBindingRel::getUserId));
        // Rows with a null userId are dropped by the grouping above, so they are never invalidated
        // by this method.
        Set<Long> exitUserIds = exitUsers.keySet();

        // A null user map is treated as empty, so every active local user then falls into toDel.
        Map<Long, String> userMapWeworkUserId = Optional.ofNullable(weworkContactResp.getUserMapWeworkUserId()).orElse(Maps.newHashMap());
        List<Long> userIds = Lists.newArrayList(userMapWeworkUserId.keySet());

        // Set differences by user id: if SCRM reports users {1, 2} and users {2, 3} are active
        // locally, toAdd is [1] and toDel is [3].
        List<Long> toAdd = Lists.newArrayList(userIds);
        toAdd.removeAll(exitUserIds);

        List<Long> toDel = Lists.newArrayList(exitUserIds);
        toDel.removeAll(userIds);
        if (CollectionUtils.isNotEmpty(toAdd)) {
            for (Long userId : toAdd) {
                // New rows get no leads id; the WeCom user id comes from the SCRM map for that
                // user.
                LeadsWeworkBindingRel entity = buildEntity(bizId, corpId, contactId, userId, userMapWeworkUserId.get(userId), customerNum, null);
                leadsWeworkBindingRelMapper.insert(entity);
            }
            log.info("待新增绑定关系为：{}", JSON.toJSONString(toAdd));
        }

        if (CollectionUtils.isNotEmpty(toDel)) {
            for (Long userId : toDel) {
                // One user may own several active rows, and all of them are passed on.
                this.delBindWework(exitUsers.get(userId));
            }
            log.info("待删除绑定关系为：{}", JSON.toJSONString(toDel));
        }
    }

    /**
     * Each update carries only the id, update time and status, so updateById changes just those
     * columns and keeps the rest of the row.
     */
    public void delBindWework(List<LeadsWeworkBindingRel> bindingRels) {
        for (LeadsWeworkBindingRel bindingRel : bindingRels) {
            LeadsWeworkBindingRel update = new LeadsWeworkBindingRel();
            update.setId(bindingRel.getId());
            update.setUpdateTime(new Date());
            update.setStatus(YnEnum.NO.getValue());
            leadsWeworkBindingRelMapper.updateById(update);
        }
    }

    public void importBindInfoFromScrm() {
    }
}
