/*
 * Applies subject changes from parent extension rows to existing leads. Insert events are only
 * logged. Update rows count only when their old-value map has a subjects key; they are parsed into
 * UserExtInfo and passed to saveOrUpdate. For each row it finds the parent's mobile and then the
 * lead for that mobile in the default product line. It turns the underscore-separated subject
 * names into ids, stores them comma-joined in p19 and refreshes grade and subject values. No lead
 * or customer is created here: rows without a mobile or a lead are skipped.
 */
package cn.mirevo.crm.jyxb.sync.service.impl;

import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;
import cn.mirevo.crm.dal.config.entity.ProductLine;
import cn.mirevo.crm.dal.config.mapper.ProductLineMapper;
import cn.mirevo.crm.dal.jyxb.mapper.ContentItemListMapper;
import cn.mirevo.crm.dal.jyxb.mapper.UserParentBasicInfoMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.jyxb.sync.dto.UserExtInfo;
import cn.mirevo.crm.jyxb.sync.service.UserParentExtInfoSyncService;
import cn.mirevo.crm.sal.leads.service.LeadsValueService;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.utils.JacksonUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserParentExtInfoSyncServiceImpl extends AbstractSyncBinlogService implements
    UserParentExtInfoSyncService {

    private static final Logger log = LoggerFactory.getLogger(UserParentExtInfoSyncServiceImpl.class);

    @Autowired
    private ContentItemListMapper contentItemListMapper;
    @Autowired
    private UserParentBasicInfoMapper userParentBasicInfoMapper;
    @Autowired
    private LeadsLibMapper leadsLibMapper;
    @Autowired
    private ProductLineMapper productLineMapper;
    @Autowired
    private LeadsValueService leadsValueService;

    /**
     * Insert events are logged and dropped, so subjects reach a lead only through later update
     * events.
     */
    @Override
    public void insert(Long bizId, String corpId, CanalKafkaData canalKafkaData) {
        log.info("ignore insert user_parent_ext_info");
    }

    @Override
    public void update(Long bizId, String corpId, CanalKafkaData canalKafkaData) {
        log.info("增量同步学生科目信息:{}", canalKafkaData.getData());
        int size = canalKafkaData.getData().size();
        List<UserExtInfo> list = Lists.newArrayListWithCapacity(size);
        Map<String, String> data;
        Map<String, String> old;
        for (int i = 0; i < size; i++) {
            data = canalKafkaData.getData().get(i);
            // The old-value list is read at the same index as the data list. A row whose old map
            // has no subjects key is skipped, so updates that touch only other columns change
            // nothing.
            old = canalKafkaData.getOld().get(i);
            if (!old.containsKey("subjects")) {
                log.info("忽略没有更新科目的学生信息");
                continue;
            }
            try {
                UserExtInfo userExtInfo = JacksonUtil.str2Obj(JacksonUtil.obj2Str(data), UserExtInfo.class);
                list.add(userExtInfo);
            } catch (Exception e) {
                e.printStackTrace();
                log.error("Parse user_parent_ext_info failed:{}", data, e);
            }
        }
        // 保存增量数据
        if (CollectionUtils.isNotEmpty(list)) {
            log.info("增量同步学生科目信息:{}", list.size());
            this.saveOrUpdate(bizId, corpId, list);
        }
    }

    /**
     * Stops with a warning when the business has no default product line. Errors inside the try
     * are logged per row and the loop goes on, but the mobile and lead lookups above it are
     * outside the try.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveOrUpdate(Long bizId, String corpId, List<UserExtInfo> list) {
        ProductLine productLine = productLineMapper.getDefaultByBizId(bizId);
        if (productLine == null) {
            log.warn("尚未初始化销售线，暂时无法同步家有学霸数据。bizId:{}", bizId);
            return;
        }
        Long productLineId = productLine.getId();
        for (UserExtInfo userExtInfo : list) {
            String mobile = userParentBasicInfoMapper.getMobile(userExtInfo.getParentId());
            if (mobile == null) {
                log.warn("user_parent_basic_info not found, id:{}",
                         userExtInfo.getParentId());
                continue;
            }
            LeadsLib leadsLib = leadsLibMapper.getByMobileAndProductLine(bizId, mobile, productLineId);
            if (leadsLib == null) {
                log.warn("leads_lib not found, mobile:{}", mobile);
                continue;
            }
            try {
                List<Integer> subjectIds = null;
                if (StringUtils.isNotBlank(userExtInfo.getSubjects())) {
                    List<Integer> subs = Lists.newArrayList();
                    Set<Integer> subSet = Sets.newHashSet();
                    // For example, "Math_English_Math", where Math maps to 3 and English to 5,
                    // gives p19 "3,5". Names with no id or a non-positive id are dropped, repeats
                    // are kept once in first-seen order, and empty pieces between underscores are
                    // ignored by the split.
                    String[] subjects = StringUtils.split(userExtInfo.getSubjects(), "_");
                    for (String subject : subjects) {
                        Integer subjectId = contentItemListMapper.getSubjectIdByName(subject);
                        if (subjectId != null && subjectId > 0 && !subSet.contains(subjectId)) {
                            subs.add(subjectId);
                            subSet.add(subjectId);
                        }
                    }
                    subjectIds = subs;
                }
                if (CollectionUtils.isNotEmpty(subjectIds)) {
                    leadsLib.setP19(StringUtils.join(subjectIds, ","));
                } else {
                    // Blank subjects, or names that all fail to resolve, store "0", the same
                    // default a new lead gets.
                    leadsLib.setP19("0");
                }
                leadsLib.setUpdateBy(-1L);
                leadsLib.setUpdateTime(new Date());
                leadsLibMapper.updateById(leadsLib);
                leadsValueService.syncGradeSubject(leadsLib);
            } catch (Exception e) {
                log.error("更新学生科目信息失败, mobile:{}, subjects:{}", mobile, userExtInfo.getSubjects(), e);
            }
        }
    }
}
