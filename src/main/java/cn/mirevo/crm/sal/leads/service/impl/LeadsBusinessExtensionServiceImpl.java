/*
 * Rebuilds the searchable multi-select values of a lead record as extension rows, one row per
 * selected value. Both overloads follow the same path. They load the searchable field configs for
 * the record's tenant and product line and delete every existing extension row for the record.
 * Then, for each multi-select config, they read the named field by reflection, split it on commas
 * and insert one row per piece. Leads use fkType 2 and raw leads fkType 1, so rows of the two
 * record kinds are kept apart.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.dto.conf.LeadsConfigDataType;
import cn.mirevo.crm.dal.config.entity.LeadsConfig;
import cn.mirevo.crm.dal.config.mapper.LeadsConfigMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsBusinessExtension;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsBusinessExtensionMapper;
import cn.mirevo.crm.sal.leads.service.LeadsBusinessExtensionService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.google.common.base.Splitter;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LeadsBusinessExtensionServiceImpl implements LeadsBusinessExtensionService {
    private static final Logger log = LoggerFactory.getLogger(LeadsBusinessExtensionServiceImpl.class);
    @Autowired
    private LeadsBusinessExtensionMapper leadsBusinessExtensionMapper;
    @Autowired
    private LeadsConfigMapper leadsConfigMapper;

    @Override
    public void saveLeadsExtension(LeadsLib leadsLib) {
        // A null record returns before anything is queried or deleted.
        if (leadsLib == null) {
            return;
        }
        Long bizId = leadsLib.getBizId();
        Long productLineId = leadsLib.getProductLineId();
        // 查询所有可搜索的业务拓展字段
        List<LeadsConfig> leadsConfigs = leadsConfigMapper.searchableList(bizId, productLineId);
        // 删除原先存在的属性值
        delOld(bizId, 2, leadsLib.getId());

        // The old rows are deleted before this loop whatever the configs hold. A record with no
        // multi-select configs, or only blank values, ends with no extension rows.
        for (LeadsConfig leadsConfig : leadsConfigs) {
            // 属性值可能为数组的数据类型,目前仅仅限制 多选类型
            if (leadsConfig.getType() == LeadsConfigDataType.MULTI_SELECT.getValue()) {
                // The config's field name must match a field declared directly on LeadsLib, since
                // getDeclaredField does not see inherited fields. An unknown name is logged and
                // that config is skipped.
                String pName = leadsConfig.getFieldName();
                String pValue = null;
                try {
                    // 反射获取值
                    Field pField = LeadsLib.class.getDeclaredField(pName);
                    pField.setAccessible(true);
                    Object pObj = pField.get(leadsLib);
                    if (pObj != null) {
                        pValue = pObj.toString();
                    }
                } catch (Exception e) {
                    log.error("reflect get p value error: ", e);
                }
                if (StringUtils.isNotBlank(pValue)) {
                    // The split keeps empty and untrimmed pieces: "a, b,,c" is stored as "a", "
                    // b", "" and "c".
                    List<String> pValues = Splitter.on(",").splitToList(pValue);
                    for (String value : pValues) {
                        // The record's creator is written as both creator and updater of each row.
                        save(bizId, 2, leadsLib.getId(), pName, value, leadsLib.getCreateBy());
                    }
                }
            }
        }
    }

    @Override
    public void saveLeadsExtension(RawLeadsLib rawLeadsLib) {
        if (rawLeadsLib == null) {
            return;
        }
        Long bizId = rawLeadsLib.getBizId();
        Long productLineId = rawLeadsLib.getProductLineId();
        // 查询所有可搜索的业务拓展字段
        List<LeadsConfig> leadsConfigs = leadsConfigMapper.searchableList(bizId, productLineId);
        // 删除原先存在的属性值
        delOld(bizId, 1, rawLeadsLib.getId());

        for (LeadsConfig leadsConfig : leadsConfigs) {
            // 属性值可能为数组的数据类型,目前仅仅限制 多选类型
            if (leadsConfig.getType() == LeadsConfigDataType.MULTI_SELECT.getValue()) {
                // Same lookup as in the lead overload, but against fields declared on RawLeadsLib.
                String pName = leadsConfig.getFieldName();
                String pValue = null;
                try {
                    // 反射获取值
                    Field pField = RawLeadsLib.class.getDeclaredField(pName);
                    pField.setAccessible(true);
                    Object pObj = pField.get(rawLeadsLib);
                    if (pObj != null) {
                        pValue = pObj.toString();
                    }
                } catch (Exception e) {
                    log.error("reflect get p value error: ", e);
                }
                if (StringUtils.isNotBlank(pValue)) {
                    List<String> pValues = Splitter.on(",").splitToList(pValue);
                    for (String value : pValues) {
                        save(bizId, 1, rawLeadsLib.getId(), pName, value, rawLeadsLib.getCreateBy());
                    }
                }
            }
        }
    }

    /**
     * Inserts one row per call, with creation and update time set to the same current instant.
     */
    private void save(Long bizId, Integer fkType, Long fkId, String pName, String pValue, Long userId) {
        LeadsBusinessExtension extension = new LeadsBusinessExtension();
        extension.setBizId(bizId);
        extension.setFkType(fkType);
        extension.setFkId(fkId);
        extension.setPName(pName);
        extension.setPValue(pValue);
        extension.setCreateBy(userId);
        extension.setUpdateBy(userId);
        Date curTime = new Date();
        extension.setCreateTime(curTime);
        extension.setUpdateTime(curTime);
        leadsBusinessExtensionMapper.insert(extension);
    }

    /**
     * Removes every row for the tenant, record type and record id, so a re-save replaces all
     * earlier values instead of adding to them.
     */
    private void delOld(Long bizId, Integer fkType, Long fkId) {
        QueryWrapper<LeadsBusinessExtension> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("biz_id", bizId).eq("fk_type", fkType).eq("fk_id", fkId);
        leadsBusinessExtensionMapper.delete(queryWrapper);
    }
}
