/*
 * Resolves, saves and deletes table-header layouts (groups of columns) stored per business,
 * product line and user. `using` walks down from the requested level until a stored THeadInfo row
 * matches, and otherwise falls back to the groups parsed from the DTO class registered for the
 * key. `filterFields` then adds the business-info group and the product-line column, drops
 * disabled system fields and sorts groups and fields by seq. `all` combines the group names of one
 * level with the fields of the level below it, `save` upserts one level's JSON content, and
 * `reset` deletes it so later lookups fall back to lower levels.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.dto.conf.LeadsConfBaseDto;
import cn.mirevo.crm.common.dto.conf.ProductLineDto;
import cn.mirevo.crm.common.dto.thead.THeadCelDto;
import cn.mirevo.crm.common.dto.thead.THeadGroupItem;
import cn.mirevo.crm.common.enums.HeadLevelType;
import cn.mirevo.crm.common.enums.LeadsFieldSysEnum;
import cn.mirevo.crm.common.enums.TableGroup;
import cn.mirevo.crm.common.utils.ApiModelParser;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.config.entity.THeadInfo;
import cn.mirevo.crm.dal.config.mapper.THeadInfoMapper;
import cn.mirevo.crm.sal.conf.service.LeadsConfService;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.leads.dto.GroupItem;
import cn.mirevo.crm.sal.leads.dto.resp.THeadAllResp;
import cn.mirevo.crm.sal.leads.enums.THeadModelEnum;
import cn.mirevo.crm.sal.leads.service.THeadNewService;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class THeadNewServiceImpl implements THeadNewService {

    private static final Logger log = LoggerFactory.getLogger(THeadNewServiceImpl.class);

    @Autowired
    private LeadsConfService leadsConfService;
    @Autowired
    private THeadInfoMapper tHeadInfoMapper;
    @Autowired
    private IdGen idGen;
    @Autowired
    private ProductLineService productLineService;

    /**
     * Group names come from the requested level but the field list comes from level - 1.
     * productLineNum is passed as null, so no business-info custom fields are injected here. When
     * several product lines exist, no business-info group is added either.
     */
    @Override
    public THeadAllResp all(Long bizId, int level, String key) {
        log.info("query all with bizId={}, level={}, key={}", bizId, level, key);
        Long userId = LoginUtils.getCurrentUserId();
        // Fetched once and reused at the dealWithThead call below; the fields were already
        // filtered inside `using`, and repeating the filter on the flattened list removes the same
        // entries again.
        List<LeadsConfBaseDto> unEnableSysList = leadsConfService.listUnEnableSys(bizId);
        // 当前层级
        List<THeadGroupItem> tHeadGroupItems = using(bizId, userId,level, key,null);
        // 上一级的字段
        List<THeadGroupItem> tHeadGroupItemsUpLevel = using(bizId, userId,level - 1, key,null);

        THeadAllResp allResp = new THeadAllResp();
        // Groups with a blank internal name are left out; each remaining group is exposed as a
        // (Chinese name, internal name) pair.
        allResp.setGroups(tHeadGroupItems.stream().filter(a -> StringUtils.isNotBlank(a.getGroupName()))
                .map(a -> new GroupItem(a.getGroupCNName(), a.getGroupName())).collect(Collectors.toList()));

        // Flattens the fields of every lower-level group into one list, so the result follows
        // group order first and then each group's own seq order.
        List<THeadCelDto> theadCelDtos = tHeadGroupItemsUpLevel.stream().flatMap(a -> a.getFields().stream())
                .collect(Collectors.toList());
        theadCelDtos = dealWithThead(theadCelDtos, bizId,unEnableSysList,null,null);
        allResp.setFields(theadCelDtos);
        return allResp;
    }

    /**
     * Only when a product line number is given and the group is "businessInfo" is the group's
     * content replaced by that line's enabled custom fields. clear() empties the caller's list in
     * place rather than replacing it. Every list then goes through the disabled-field and
     * extend_field filters, which build a new list.
     */
    private List<THeadCelDto> dealWithThead(List<THeadCelDto> tHeadCelList, Long bizId,
                                            List<LeadsConfBaseDto> unEnableSysList,
                                            String productLineNum, String groupName){
        if(StringUtils.isNotEmpty(productLineNum) && StringUtils.equals(groupName,"businessInfo")){
            //展示自定义字段
            if(CollectionUtils.isNotEmpty(tHeadCelList)){
                tHeadCelList.clear();
            }else{
                tHeadCelList = Lists.newArrayList();
            }
            // 获取启用的自定义字段
            List<LeadsConfBaseDto> enableExtendField = Lists.newArrayList();
            if(StringUtils.isNotEmpty(productLineNum)) {
                enableExtendField = leadsConfService.listEnableExtend(bizId, productLineNum);
                // Custom fields are ordered by seq before being turned into header cells, so the
                // cells are added in ascending seq order.
                enableExtendField = enableExtendField.stream().sorted((a, b) -> Integer.compare(a.getSeq(), b.getSeq())).collect(Collectors.toList());
            }

            for (LeadsConfBaseDto leadsConfBaseDto : enableExtendField) {
                THeadCelDto dto = new THeadCelDto();
                dto.setFieldName(leadsConfBaseDto.getFieldName());
                dto.setName(leadsConfBaseDto.getName());
                dto.setType(leadsConfBaseDto.getType());
                dto.setSeq(leadsConfBaseDto.getSeq());
                tHeadCelList.add(dto);
            }
        }
        tHeadCelList = dropUnEnableField(tHeadCelList, unEnableSysList);
        return fillAndFilter(tHeadCelList);

    }
    /**
     * 根据系统字段配置过滤掉未启用的字段
     */
    private List<THeadCelDto> dropUnEnableField(List<THeadCelDto> tHeadCelList, List<LeadsConfBaseDto> unEnableSysList) {
        if (CollectionUtils.isEmpty(tHeadCelList)) {
            return Lists.newArrayList();
        }
        // 遍历循环删除字段
        return tHeadCelList.stream().filter(tHeadCelDto -> {
            for (LeadsConfBaseDto base : unEnableSysList) {
                if (base.getFieldName().equals(tHeadCelDto.getFieldName()) ||
                        LeadsFieldSysEnum.getByFieldName(base.getFieldName()).getRelateFields().contains(tHeadCelDto.getFieldName())) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }

    /**
     * 过滤掉名称为extend_field的字段
     */
    private List<THeadCelDto> fillAndFilter(List<THeadCelDto> tHeadCelList) {
        // Compares the display name, not fieldName, against "extend_field".
        return tHeadCelList.stream()
                .filter(tHeadCelDto -> !tHeadCelDto.getName().equals("extend_field"))
                .collect(Collectors.toList());
    }

    @Override
    public List<THeadGroupItem> using(Long bizId, Long userId, Integer level, String key,String productLineNum) {
        log.info("query using bizId={}, userId={},level={}, key={}, productLineNum={}", bizId, userId, level, key, productLineNum);
        Preconditions.checkArgument(null != bizId, "bizId不能为空");
        Preconditions.checkArgument(null != userId, "userId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key不能为空");
        Class<?> cls = THeadModelEnum.getDtoCls(key);
        if (cls == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未找到表头对应的模型信息");
        }
        THeadInfo tHeadInfo = null;
        Long productLineId = productLineService.getNumIdMap().get(productLineNum);
        // 从当前层级逐级向上寻找配置
        while (tHeadInfo == null && level > 0) {
            if (level == HeadLevelType.BUSINESS.getLevel()) {
                userId = 0L;
            }
            if (level == HeadLevelType.PRODUCT_LINE.getLevel()) {
                userId = 0L;
            }
            // product_line_id is only added as a condition at the product-line level; at other
            // levels rows match on business, user, level and key alone.
            tHeadInfo = tHeadInfoMapper.selectOne(new QueryWrapper<THeadInfo>()
                    .eq("biz_id", bizId).eq("user_id", userId).eq("level", level).eq("t_head_key", key)
                    .eq(level == HeadLevelType.PRODUCT_LINE.getLevel(), "product_line_id", productLineId));
            level--;
        }
        // More than one product line turns on multi-line mode. With exactly one line,
        // productLineNum is kept only if it equals that line's num; otherwise it is nulled, so no
        // custom fields are shown. With no lines, productLineNum is left as passed.
        boolean multiProductLine = false;
        Map<Long, ProductLineDto> productLineDto = productLineService.getProductMap();
        if (MapUtils.isNotEmpty(productLineDto)) {
            if (productLineDto.size() > 1) {
                multiProductLine = true;
            } else {
                ProductLineDto dto = productLineDto.values().stream().collect(Collectors.toList()).get(0);
                if (!StringUtils.equals(productLineNum, dto.getNum())) {
                    productLineNum = null;
                }
            }
        }
        // No stored configuration at any level: the default layout is parsed from the DTO class,
        // keeping only groups with a name.
        if (tHeadInfo == null) {
            List<THeadGroupItem> tHeadGroupItems = ApiModelParser.parseGroup(cls).stream().filter(a -> StringUtils.isNotBlank(a.getGroupName()))
                    .collect(Collectors.toList());
            return filterFields(bizId, tHeadGroupItems, productLineNum, multiProductLine);
        } else {
            // Stored content is a JSON array of groups; if it parses to an empty list, the
            // class-parsed default is used instead.
            List<THeadGroupItem> tHeadGroupItems = JSONObject.parseArray(tHeadInfo.getContent(), THeadGroupItem.class);
            if (CollectionUtils.isNotEmpty(tHeadGroupItems)) {
                return filterFields(bizId, tHeadGroupItems, productLineNum, multiProductLine);
            }
            tHeadGroupItems = ApiModelParser.parseGroup(cls).stream().filter(a -> StringUtils.isNotBlank(a.getGroupName()))
                    .collect(Collectors.toList());
            return filterFields(bizId, tHeadGroupItems, productLineNum, multiProductLine);
        }
    }

    /**
     * Appends a business-info group unless several product lines exist and none was chosen. In
     * multi-line mode, the resource-info group gets a "productLineName" column.
     */
    private List<THeadGroupItem> filterFields(Long bizId, List<THeadGroupItem> tHeadGroupItems,
                                              String productLineNum, boolean multiProductLine) {
        if (!multiProductLine || StringUtils.isNotBlank(productLineNum)) {
            THeadGroupItem item = new THeadGroupItem();
            item.setGroupCNName(TableGroup.BUSINESS_INFO.getCnName());
            item.setGroupName(TableGroup.BUSINESS_INFO.getName());
            item.setSeq(TableGroup.BUSINESS_INFO.getSeq());
            tHeadGroupItems.add(item);
        }
        // An existing productLineName cell in the resource-info group is reused and overwritten,
        // so the column appears once. Its seq of 2 places it among the other cells when fields are
        // sorted below.
        if (multiProductLine) {
            for (THeadGroupItem tHeadGroupItem : tHeadGroupItems) {
                if (tHeadGroupItem.getGroupName().equals(TableGroup.RESOURCE_INFO.getName())) {
                    THeadCelDto tHeadCelDto = null;
                    if (CollectionUtils.isNotEmpty(tHeadGroupItem.getFields())) {
                        Optional<THeadCelDto> optional = tHeadGroupItem.getFields().stream().filter(a -> StringUtils.equals(a.getFieldName(), "productLineName")).findFirst();
                        if (optional.isPresent()) {
                            tHeadCelDto = optional.get();
                        } else {
                            tHeadCelDto = new THeadCelDto();
                            tHeadGroupItem.getFields().add(tHeadCelDto);
                        }
                    } else {
                        tHeadCelDto = new THeadCelDto();
                        tHeadGroupItem.getFields().add(tHeadCelDto);
                    }
                    tHeadCelDto.setFieldName("productLineName");
                    tHeadCelDto.setSeq(2); // 临时用2，用以排序
                    tHeadCelDto.setName("销售线");
                }
            }
        }
        // Disabled system fields are looked up once and shared by every group's filtering pass.
        List<LeadsConfBaseDto> unEnableSysList = leadsConfService.listUnEnableSys(bizId);

        for (THeadGroupItem tHeadGroupItem : tHeadGroupItems) {
            // Each group is filtered with its own name, so only the business-info group can have
            // its fields replaced by product-line custom fields.
            tHeadGroupItem.setFields(dealWithThead(tHeadGroupItem.getFields(), bizId, unEnableSysList, productLineNum, tHeadGroupItem.getGroupName()));
        }
        // Groups are ordered by seq first, then the fields inside each non-empty group; equal seq
        // values keep their existing relative order.
        tHeadGroupItems = tHeadGroupItems.stream().sorted((a, b) -> Integer.compare(a.getSeq(), b.getSeq())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(tHeadGroupItems)) {
            for (THeadGroupItem tHeadGroupItem : tHeadGroupItems) {
                if (CollectionUtils.isNotEmpty(tHeadGroupItem.getFields())) {
                    List<THeadCelDto> fields = tHeadGroupItem.getFields().stream().sorted((a, b) -> Integer.compare(a.getSeq(), b.getSeq())).collect(Collectors.toList());
                    tHeadGroupItem.setFields(fields);
                }
            }
        }
        return tHeadGroupItems;
    }


    /**
     * Level must lie between the business and user levels. The business level forces fkId to 0.
     * Product-line and user levels need a positive fkId, which is the product line id or the user
     * id respectively.
     */
    @Override
    public void save(Long bizId, Integer level, Long fkId, String key, List<THeadGroupItem> cells) {
        log.info("save with bizId={},level={},fkId={},key={},cells={}", bizId, level, fkId, key, cells);
        Preconditions.checkArgument(null != bizId, "bizId不能为空");
        Preconditions.checkArgument(level >= HeadLevelType.BUSINESS.getLevel()
                && level <= HeadLevelType.USER.getLevel(), "level不能为空,且取值范围必须为[1,3]");
        if (HeadLevelType.BUSINESS.getLevel() == level) {
            fkId = 0L;
        } else if (HeadLevelType.PRODUCT_LINE.getLevel() == level || HeadLevelType.USER.getLevel() == level) {
            // 产品线,个人配置不能为空
            Preconditions.checkArgument(fkId != null && fkId > 0, "产品线级别,fkId不能为空");
        }
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key不能为空");
        Class<?> cls = THeadModelEnum.getDtoCls(key);
        if (cls == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未找到表头对应的模型信息");
        }

        // For the business level no owner condition is added, so the row is found by business,
        // level and key only.
        QueryWrapper queryWrap = new QueryWrapper<THeadInfo>().eq("biz_id", bizId).eq("level", level).eq("t_head_key", key);
        switch (HeadLevelType.getHeadLevelType(level)) {
            case PRODUCT_LINE:
                queryWrap.eq("product_line_id", fkId);
                break;
            case USER:
                queryWrap.eq("user_id", fkId);
                break;
            case SYSTEM:
                log.warn("系统级配置无需保存");
                return;
            case BUSINESS:
            default:
                break;

        }
        THeadInfo tHeadInfo = tHeadInfoMapper.selectOne(queryWrap);
        // Number, creator, corp and creation time are set only when a new row is created; an
        // existing row keeps them.
        if (tHeadInfo == null) {
            tHeadInfo = new THeadInfo();
            tHeadInfo.setNum(idGen.getNum());
            tHeadInfo.setBizId(bizId);
            tHeadInfo.setLevel(level);
            tHeadInfo.setCorpId(LoginUtils.getCurrentUserCorpId());
            tHeadInfo.setCreateBy(LoginUtils.getCurrentUserId());
            tHeadInfo.setCreateTime(new Date());
        }
        tHeadInfo.setContent(JSONObject.toJSONString(cells));
        tHeadInfo.settHeadKey(key);
        // Sets the owner columns to match the level, so exactly one of user_id and product_line_id
        // can be non-zero, the same columns `using` queries on.
        switch (HeadLevelType.getHeadLevelType(level)) {
            case SYSTEM:
                log.warn("系统级配置无需保存");
                return;
            case BUSINESS:
                tHeadInfo.setUserId(0L);
                tHeadInfo.setProductLineId(0L);
                break;
            case PRODUCT_LINE:
                tHeadInfo.setProductLineId(fkId);
                tHeadInfo.setUserId(0L);
                break;
            case USER:
                tHeadInfo.setProductLineId(0L);
                tHeadInfo.setUserId(fkId);
                break;
        }

        tHeadInfo.setUpdateBy(LoginUtils.getCurrentUserId());
        tHeadInfo.setUpdateTime(new Date());
        // A row without an id was created above and is inserted; a found row is updated in place.
        if (tHeadInfo.getId() == null) {
            tHeadInfoMapper.insert(tHeadInfo);
        } else {
            tHeadInfoMapper.updateById(tHeadInfo);
        }
    }

    @Override
    public void reset(Long bizId, Integer level, Long fkId, String key) {
        log.info("reset with bizId={}, level={}, fkId={}, key={}", bizId, level, fkId, key);

        QueryWrapper queryWrap = new QueryWrapper<THeadInfo>().eq("biz_id", bizId).eq("level", level).eq("t_head_key", key);
        switch (HeadLevelType.getHeadLevelType(level)) {
            case PRODUCT_LINE:
                queryWrap.eq("product_line_id", fkId);
                break;
            case USER:
                queryWrap.eq("user_id", fkId);
                break;
            case SYSTEM:
                log.warn("系统级配置无需保存");
                return;
        }
        THeadInfo tHeadInfo = tHeadInfoMapper.selectOne(queryWrap);
        if (tHeadInfo != null) {
            tHeadInfoMapper.deleteById(tHeadInfo.getId());
            log.info("reset THeadInfo success, level={}, fkId={}", level, fkId);
        } else {
            log.info("no THeadInfo to reset, level={}, fkId={}", level, fkId);
        }
    }

}
