/*
 * Manages per-business lead field configurations: config rows, their option rows in the detail
 * table (linked by leads_config_id), and the product line each config belongs to. Rows with
 * product_line_id 0 are not tied to a product line, and that is where init puts the system fields.
 * Read methods query config rows, batch-load options with getDetailMap, resolve updater names and
 * product lines, and convert rows with build or buildBase. They attach seq-sorted options with
 * getLeadsConfDto and mostly return lists ordered by seq. add and mod check name uniqueness per
 * product line with nameExists, and add also assigns the next seq and a free extension column
 * through getExtendFieldName. mod, sort, delete and init run in a transaction, so config and
 * option changes roll back together.
 */
package cn.mirevo.crm.sal.conf.service.impl;

import cn.mirevo.crm.common.dto.conf.LeadsConfBaseDto;
import cn.mirevo.crm.common.dto.conf.LeadsConfDetailDto;
import cn.mirevo.crm.common.dto.conf.LeadsConfDto;
import cn.mirevo.crm.common.dto.conf.LeadsConfExtend;
import cn.mirevo.crm.common.dto.conf.LeadsConfigDataType;
import cn.mirevo.crm.common.dto.conf.ProductLineDto;
import cn.mirevo.crm.common.enums.ConfigType;
import cn.mirevo.crm.common.enums.LeadsFieldSysEnum;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.config.entity.LeadsConfig;
import cn.mirevo.crm.dal.config.entity.LeadsConfigDetail;
import cn.mirevo.crm.dal.config.entity.ProductLine;
import cn.mirevo.crm.dal.config.mapper.LeadsConfigDetailMapper;
import cn.mirevo.crm.dal.config.mapper.LeadsConfigMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.sal.conf.service.LeadsConfService;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.conf.service.dto.SearchableReq;
import cn.mirevo.crm.sal.conf.service.dto.SearchableResp;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class LeadsConfServiceImpl implements LeadsConfService {

    @Autowired
    LeadsConfigMapper leadsConfigMapper;
    @Autowired
    LeadsConfigDetailMapper leadsConfigDetailMapper;
    /**
     * Supplies the num values given to new config and detail rows; mod and delete later look up a
     * config by this num within the login business.
     */
    @Autowired
    IdGen idGen;
    @Autowired
    ProductLineService productLineService;
    /**
     * Resolves updateBy user ids to display names. An id missing from the returned map leaves
     * updateByName null on the dto.
     */
    @Autowired
    ScrmUserService scrmUserService;
    @Autowired
    LeadsLibMapper leadsLibMapper;

    /**
     * Returns the product line's own fields merged with the business's product-line-independent
     * fields (product_line_id 0), re-sorted together by seq. The product-line fields carry options
     * and the product line's num and name. The shared fields come from listAllSys, without options
     * or product line data.
     */
    @Override
    public List<LeadsConfDto> listAll(Long bizId, String productLineNum) {
        Preconditions.checkArgument(bizId != null, "bizId is null!");
        Preconditions.checkArgument(StringUtils.isNotBlank(productLineNum), "productLineNum is null!");
        // The product line num is turned into its id here because config rows store only
        // product_line_id.
        ProductLine productLine = productLineService.getByNum(productLineNum);
        List<LeadsConfig> configs = leadsConfigMapper.selectList(Wrappers.<LeadsConfig>query()
                .eq("biz_id", bizId).eq("product_line_id",productLine.getId()));
        // With no product-line rows, only the shared fields are returned; the detail and user
        // lookups below are skipped.
        if(CollectionUtils.isEmpty(configs)){
            return listAllSys(bizId);
        }
        Map<Long,List<LeadsConfigDetail>> detailMap = getDetailMap(bizId, configs.stream().map(LeadsConfig::getId).collect(Collectors.toList()));
        Map<Long, String> userMap = scrmUserService.getNameByIds(configs.stream().map(LeadsConfig::getUpdateBy)
                .collect(Collectors.toSet()));
        List<LeadsConfDto> result = configs.stream().map(leadsConfig -> {
            LeadsConfDto dto = build(leadsConfig);
            dto.setUpdateByName(userMap.get(leadsConfig.getUpdateBy()));
            dto.setProductLineNum(productLineNum);
            dto.setProductLineName(productLine.getName());
            return getLeadsConfDto(detailMap, leadsConfig, dto);
        }).collect(Collectors.toList());
        // listAllSys returns a fresh mutable list, so the product-line results can be appended to
        // it and the combined list sorted in place.
        List<LeadsConfDto> list = listAllSys(bizId);
        list.addAll(result);
        // Sorting by seq interleaves both groups. For example, shared seqs 1 and 3 with
        // product-line seq 2 come out as 1, 2, 3.
        list.sort((a,b)-> Integer.compare(a.getSeq(), b.getSeq()));
        return list;
    }

    /**
     * Returns every config of the business across all product lines, with options, updater names
     * and product line labels, sorted by seq.
     */
    @Override
    public List<LeadsConfDto> listAll(Long bizId) {
        Preconditions.checkArgument(bizId != null, "bizId is null!");
        List<LeadsConfig> configs = leadsConfigMapper.selectList(Wrappers.<LeadsConfig>query()
                .eq("biz_id", bizId));
        if(CollectionUtils.isEmpty(configs)){
            return Lists.newArrayList();
        }
        Map<Long,List<LeadsConfigDetail>> detailMap = getDetailMap(bizId, configs.stream().map(LeadsConfig::getId).collect(Collectors.toList()));
        // Product lines are looked up in one map keyed by id. A config whose product_line_id has
        // no entry, such as 0, keeps its product line num and name unset.
        Map<Long, ProductLineDto> productLineDtoMap = productLineService.getProductMap();
        Map<Long, String> userMap = scrmUserService.getNameByIds(configs.stream().map(LeadsConfig::getUpdateBy)
                .collect(Collectors.toSet()));
        List<LeadsConfDto> result = configs.stream().map(leadsConfig -> {
            LeadsConfDto dto = build(leadsConfig);
            dto.setUpdateByName(userMap.get(leadsConfig.getUpdateBy()));
            ProductLineDto productLineDto = productLineDtoMap.get(leadsConfig.getProductLineId());
            if(productLineDto != null){
                dto.setProductLineNum(productLineDto.getNum());
                dto.setProductLineName(productLineDto.getName());
            }
            return getLeadsConfDto(detailMap, leadsConfig, dto);
        }).collect(Collectors.toList());
        result.sort((a,b)-> Integer.compare(a.getSeq(), b.getSeq()));
        return result;
    }

    /**
     * Loads all option rows for the given config ids in one query and groups them by config id. A
     * config with no options gets no map key, so the getLeadsConfDto overloads leave its details
     * unset.
     */
    private Map<Long, List<LeadsConfigDetail>> getDetailMap(Long bizId, List<Long> leadsConfIds) {
        // Returns early on an empty id list, so no query is built with an empty IN clause.
        if (CollectionUtils.isEmpty(leadsConfIds)) {
            return Maps.newHashMap();
        }
        List<LeadsConfigDetail> detailList = leadsConfigDetailMapper.selectList(Wrappers.<LeadsConfigDetail>query()
                .eq("biz_id", bizId)
                .in("leads_config_id", leadsConfIds));
        return detailList.stream().collect(Collectors.groupingBy(LeadsConfigDetail::getLeadsConfigId));
    }

    /**
     * Lists only the business's BASE-type configs, across all product lines, with updater names
     * but no options, sorted by seq.
     */
    @Override
    public List<LeadsConfDto> listAllBase(Long bizId) {
        Preconditions.checkArgument(bizId != null,"bizId is null!");
        List<LeadsConfig> configs = leadsConfigMapper.selectList(Wrappers.<LeadsConfig>query()
                .eq("biz_id", bizId)
                .eq("config_type", ConfigType.BASE.getValue()));
        if(CollectionUtils.isEmpty(configs)){
            return Lists.newArrayList();
        }
        Map<Long, String> userMap = scrmUserService.getNameByIds(configs.stream().map(LeadsConfig::getUpdateBy)
                .collect(Collectors.toSet()));
        List<LeadsConfDto> result = configs.stream().map(leadsConfig -> {
            LeadsConfDto dto = build(leadsConfig);
            dto.setUpdateByName(userMap.get(leadsConfig.getUpdateBy()));
            return dto;
        }).collect(Collectors.toList());
        result.sort((a,b)-> Integer.compare(a.getSeq(), b.getSeq()));
        return result;
    }

    /**
     * Combines the fields of one product line with the BUSINESS-type fields that have
     * product_line_id 0. All of them are labelled with the requested product line, options are
     * attached, and the list is sorted by seq.
     */
    @Override
    public List<LeadsConfDto> listAllBu(Long bizId, String productLineNum) {
        Preconditions.checkArgument(bizId != null, "bizId is null!");
        Preconditions.checkArgument(StringUtils.isNotBlank(productLineNum), "productLineNum is null!");
        ProductLine productLine = productLineService.getByNum(productLineNum);
        List<LeadsConfig> configs = leadsConfigMapper.selectList(Wrappers.<LeadsConfig>query()
                .eq("biz_id", bizId).eq("product_line_id", productLine.getId()));
        // The second query appends the shared BUSINESS rows to the first result, so the combined
        // list may mix product-line rows and rows with product_line_id 0.
        configs.addAll(leadsConfigMapper.selectList(Wrappers.<LeadsConfig>query()
                .eq("biz_id", bizId).eq("product_line_id", 0L).eq("config_type", ConfigType.BUSINESS.getValue())));
        if(CollectionUtils.isEmpty(configs)){
            return Lists.newArrayList();
        }
        Map<Long,List<LeadsConfigDetail>> detailMap = getDetailMap(bizId, configs.stream().map(LeadsConfig::getId).collect(Collectors.toList()));
        Map<Long,String> userMap = scrmUserService.getNameByIds(configs.stream().map(LeadsConfig::getUpdateBy).collect(Collectors.toSet()));
        List<LeadsConfDto> result = configs.stream().map(leadsConfig -> {
            LeadsConfDto dto = build(leadsConfig);
            dto.setUpdateByName(userMap.get(leadsConfig.getUpdateBy()));
            dto.setProductLineNum(productLineNum);
            dto.setProductLineName(productLine.getName());
            return getLeadsConfDto(detailMap, leadsConfig, dto);
        }).collect(Collectors.toList());
        result.sort((a,b)-> Integer.compare(a.getSeq(),b.getSeq()));
        return result;
    }

    /**
     * Filters the all-product-line listing down to BUSINESS-type configs. The order stays by seq
     * because listAll(bizId) already sorted it.
     */
    @Override
    public List<LeadsConfDto> listAllBu(Long bizId) {
        return listAll(bizId).stream().filter(leadsConfDto->
                leadsConfDto.getConfigType() == ConfigType.BUSINESS.getValue())
                .collect(Collectors.toList());
    }

    /**
     * Lists the configs with product_line_id 0 for the business, with updater names but no
     * options. The result is a new mutable list that listAll appends to.
     */
    @Override
    public List<LeadsConfDto> listAllSys(Long bizId) {
        Preconditions.checkArgument(bizId != null, "bizId is null!");
        List<LeadsConfig> configs = leadsConfigMapper.selectList(Wrappers.<LeadsConfig>query()
                .eq("biz_id", bizId).eq("product_line_id", 0L));
        if(CollectionUtils.isEmpty(configs)){
            return Lists.newArrayList();
        }
        Map<Long, String> userMap = scrmUserService.getNameByIds(configs.stream().map(LeadsConfig::getUpdateBy)
                .collect(Collectors.toSet()));
        List<LeadsConfDto> result = configs.stream().map(leadsConfig -> {
            LeadsConfDto dto = build(leadsConfig);
            dto.setUpdateByName(userMap.get(leadsConfig.getUpdateBy()));
            return dto;
        }).collect(Collectors.toList());
        result.sort((a,b)-> Integer.compare(a.getSeq(),b.getSeq()));
        return result;
    }

    /**
     * Resolves the product line num to its id and delegates to the id-based overload.
     */
    @Override
    public List<LeadsConfBaseDto> listAllEnable(Long bizId, String productLineNum) {
        Preconditions.checkArgument(bizId != null);
        Preconditions.checkArgument(StringUtils.isNotBlank(productLineNum),
                "productNum is null");
        ProductLine productLine = productLineService.getByNum(productLineNum);
        return listAllEnable(bizId,productLine.getId());
    }

    /**
     * Loads configs through the mapper's queryList and attaches options. Unlike most listings
     * here, this method applies no seq sort of its own; listEnableBu sorts after filtering.
     */
    @Override
    public List<LeadsConfBaseDto> listAllEnable(Long bizId, Long productLineId) {
        Preconditions.checkArgument(bizId != null);
        Preconditions.checkArgument(productLineId != null, "productLineId is null");
        List<LeadsConfig> configs = leadsConfigMapper.queryList(bizId, productLineId, null, null, 1);
        if(CollectionUtils.isEmpty(configs)){
            return Lists.newArrayList();
        }
        // The config ids are collected once so that all options arrive in a single detail query.
        List<Long> configIds = configs.stream().map(LeadsConfig::getId).collect(Collectors.toList());
        Map<Long, List<LeadsConfigDetail>> detailMap = getDetailMap(bizId, configIds);
        return configs.stream().map(leadsConfig -> {
            LeadsConfBaseDto dto = buildBase(leadsConfig);
            return getLeadsConfDto(detailMap, leadsConfig, dto);
        }).collect(Collectors.toList());
    }

    /**
     * Lists enabled configs with product_line_id 0 as base dtos, with no options, sorted by seq.
     */
    @Override
    public List<LeadsConfBaseDto> listEnableSys(Long bizId) {
        Preconditions.checkArgument(bizId != null);
        List<LeadsConfig> configs = leadsConfigMapper.selectList(Wrappers.<LeadsConfig>query()
                .eq("biz_id",bizId)
                .eq("product_line_id",0L)
                .eq("is_enable",1));
        if(CollectionUtils.isEmpty(configs)){
            return Lists.newArrayList();
        }
        List<LeadsConfBaseDto> businessDtos = configs.stream().map(leadsConfig -> buildBase(leadsConfig))
                .collect(Collectors.toList());
        businessDtos.sort((a,b)-> Integer.compare(a.getSeq(),b.getSeq()));
        return businessDtos;
    }

    /**
     * Lists enabled BUSINESS-type configs that belong to exactly this product line, with their
     * options and sorted by seq. Shared rows with product_line_id 0 are not included.
     */
    @Override
    public List<LeadsConfBaseDto> listEnableExtend(Long bizId, String productLineNum) {
        Preconditions.checkArgument(bizId != null);
        Preconditions.checkArgument(StringUtils.isNotBlank(productLineNum),
                "productNum is null");
        ProductLine productLine = productLineService.getByNum(productLineNum);
        List<LeadsConfig> configs = leadsConfigMapper.selectList(Wrappers.<LeadsConfig>query()
                .eq("biz_id",bizId)
                .eq("config_type", ConfigType.BUSINESS.getValue())
                .eq("product_line_id", productLine.getId())
                .eq("is_enable",1));
        if(CollectionUtils.isEmpty(configs)){
            return Lists.newArrayList();
        }
        Map<Long, List<LeadsConfigDetail>> detailMap = getDetailMap(bizId,
                configs.stream().map(LeadsConfig::getId).collect(Collectors.toList()));
        List<LeadsConfBaseDto> businessDtos = configs.stream().map(leadsConfig -> {
            LeadsConfBaseDto dto = buildBase(leadsConfig);
            return getLeadsConfDto(detailMap, leadsConfig, dto);
        }).collect(Collectors.toList());
        businessDtos.sort((a,b)-> Integer.compare(a.getSeq(),b.getSeq()));
        return businessDtos;
    }

    /**
     * Keeps only BUSINESS-type entries from listAllEnable and sorts them by seq, since
     * listAllEnable returns them unsorted.
     */
    @Override
    public List<LeadsConfBaseDto> listEnableBu(Long bizId, Long productLineId) {
        List<LeadsConfBaseDto> list = listAllEnable(bizId,productLineId);
        list = list.stream().filter(leadsConfBaseDto->
                leadsConfBaseDto.getConfigType()==ConfigType.BUSINESS.getValue())
                .collect(Collectors.toList());
        list.sort((a,b)->Integer.compare(a.getSeq(),b.getSeq()));
        return list;
    }


    /**
     * Creates a new business field (configType must be 1) for the product line named in the dto
     * and returns its generated num. The new field is placed after every existing field by seq and
     * given the next free extension column. Its options are then inserted in list order.
     */
    @Override
    public String add(Long bizId, LeadsConfDto leadsConfDto) {
        Preconditions.checkArgument(StringUtils.isNotBlank(leadsConfDto.getName()),"名称为空");
        Preconditions.checkArgument(leadsConfDto.getConfigType() == 1, "只能新增业务字段");
        Preconditions.checkArgument(StringUtils.isNotBlank(leadsConfDto.getProductLineNum()),
                "销售线不能为空");
        // Types 4 and 5 must come with at least one option; other types may have an empty or null
        // detail list.
        if(leadsConfDto.getType() == 4 || leadsConfDto.getType() == 5){
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsConfDto.getDetails()),
                    "字段选项不能为空");
        }
        // productLineNum was already checked as non-blank above, so this always takes the lookup
        // branch.
        Long productLineId = StringUtils.isNotBlank(leadsConfDto.getProductLineNum())?
                productLineService.getProductLineId(leadsConfDto.getProductLineNum()):
                null;
        // With no num in the dto, nameExists filters out no rows, so any existing field with the
        // same name in this product line rejects the add.
        nameExists(leadsConfDto.getNum(),leadsConfDto.getName(),LoginUtils.getCurrentUserBizId(),
                productLineId);
        // The next seq is the business's current maximum plus one, or 1 when there is no row. For
        // example, a maximum of 7 gives 8.
        Integer maxSeq = leadsConfigMapper.getMaxSeq(bizId);
        maxSeq = maxSeq!=null?maxSeq+1:1;
        LeadsConfig config = LeadsConfig.builder()
                .bizId(LoginUtils.getCurrentUserBizId())
                .corpId(LoginUtils.getCurrentUserCorpId())
                .configType(leadsConfDto.getConfigType())
                .name(leadsConfDto.getName())
                .productLineId(productLineId!=null?productLineId:0L)
                .isSystem(0)
                .seq(maxSeq)
                .editable(1)
                .num(idGen.getNum())
                .type(leadsConfDto.getType())
                .isEnable(leadsConfDto.getIsEnable())
                .isRequired(leadsConfDto.getIsRequired())
                .fieldName(getExtendFieldName(leadsConfDto.getConfigType(),
                        bizId, productLineId))
                .createBy(LoginUtils.getCurrentUserId())
                .updateBy(LoginUtils.getCurrentUserId())
                .createTime(new Date())
                .updateTime(new Date())
                .isMakeTagGroup(leadsConfDto.getIsNeedMakeGroupTag())
                .build();
        // The insert must come first, because the detail rows take the id that the insert sets on
        // config.
        leadsConfigMapper.insert(config);
        addDetails(leadsConfDto.getDetails(),config.getId());
        return config.getNum();
    }

    /**
     * Inserts one detail row per option for the given config, numbering seq from 1 in list order.
     * For example, options [A, B] get seq 1 and 2. A null or empty list inserts nothing.
     */
    private void addDetails(List<LeadsConfDetailDto>detailDtos,Long confId) {
        if (CollectionUtils.isNotEmpty(detailDtos)) {
            int i = 1;
            for (LeadsConfDetailDto confDetailDto : detailDtos) {
                LeadsConfigDetail detail = LeadsConfigDetail.builder()
                        .leadsConfigId(confId)
                        .num(idGen.getNum())
                        .seq(i++)
                        .name(confDetailDto.getName())
                        .bizId(LoginUtils.getCurrentUserBizId())
                        .corpId(LoginUtils.getCurrentUserCorpId())
                        .createBy(LoginUtils.getCurrentUserId())
                        .updateBy(LoginUtils.getCurrentUserId())
                        .createTime(new Date())
                        .updateTime(new Date())
                        .build();
                leadsConfigDetailMapper.insert(detail);
            }
        }
    }

    /**
     * Updates a field found by num in the login business and returns that num. A system field only
     * accepts new required and enable flags, and only when it is editable. Other fields also get a
     * new type, name and tag-group flag, and their options are replaced.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String mod(Long bizId, LeadsConfDto leadsConfDto) {
        Preconditions.checkArgument(leadsConfDto.getNum() != null, "编号不能为空");
        LeadsConfig leadsConfig = leadsConfigMapper.selectOne(Wrappers.<LeadsConfig>query()
                .eq("biz_id",LoginUtils.getCurrentUserBizId())
                .eq("num", leadsConfDto.getNum()));
        if(leadsConfig == null){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "字段不存在");
        }
        // System fields keep their name, type and options; only the two flags and the audit
        // columns change.
        if (leadsConfig.getIsSystem().equals(1)) { //系统内置字段
            if (leadsConfig.getEditable().equals(0)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "本字段不允许编辑");
            }
            leadsConfig.setIsRequired(leadsConfDto.getIsRequired());
            leadsConfig.setIsEnable(leadsConfDto.getIsEnable());
            leadsConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            leadsConfig.setUpdateTime(new Date());
            leadsConfigMapper.updateById(leadsConfig);

        } else { //非系统内置字段
            if (leadsConfDto.getConfigType() == 1) {
                Preconditions.checkArgument(StringUtils.isNotBlank(leadsConfDto.getProductLineNum()),
                        "销售线不能为空");
            }
            if(leadsConfDto.getType() == 4 || leadsConfDto.getType() == 5){
                Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsConfDto.getDetails()), "字段选项不能为空");
            }
            // The old options are deleted before the name check. If nameExists throws, the
            // transaction rolls back this delete as well.
            leadsConfigDetailMapper.delete(Wrappers.<LeadsConfigDetail>query()
                    .eq("biz_id", LoginUtils.getCurrentUserBizId())
                    .eq("leads_config_id", leadsConfig.getId()));
            // The check runs in the stored business and product line of the field, and excluding
            // its own num lets a field keep its current name.
            nameExists(leadsConfDto.getNum(),leadsConfDto.getName(),leadsConfig.getBizId(),
                    leadsConfig.getProductLineId());
            leadsConfig.setIsRequired(leadsConfDto.getIsRequired());
            leadsConfig.setIsEnable(leadsConfDto.getIsEnable());
            leadsConfig.setType(leadsConfDto.getType());
            leadsConfig.setName(leadsConfDto.getName());
            leadsConfig.setUpdateBy(LoginUtils.getCurrentUserId());
            leadsConfig.setUpdateTime(new Date());
            leadsConfig.setIsMakeTagGroup(leadsConfDto.getIsNeedMakeGroupTag());
            leadsConfigMapper.updateById(leadsConfig);
            // Options are re-inserted with seq from 1. For a type without options, passing no
            // details leaves the field with none.
            addDetails(leadsConfDto.getDetails(),leadsConfig.getId());
        }
        return leadsConfig.getNum();
    }

    /**
     * Rewrites seq in the order of nums. For BASE, seq starts at 0 and only base configs are
     * looked up. For any other type, seq starts at 20 and nums are looked up among all of the
     * business's configs. For example, nums [x, y, z] get 20, 21 and 22.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void sort(Long bizId, Integer configType, List<String> nums) {
        if (configType == ConfigType.BASE.getValue()) { //基础字段
            Map<String, LeadsConfig> configsMap = leadsConfigMapper.selectList(Wrappers.<LeadsConfig>query()
                    .eq("biz_id", bizId)
                    .eq("config_type", ConfigType.BASE.getValue()))
                    .stream().collect(Collectors.toMap(LeadsConfig::getNum, Function.identity()));
            int seq =0;
            for(String num:nums){
                LeadsConfig leadsConfig = configsMap.get(num);
                leadsConfig.setSeq(seq++);
                // Each config is updated separately, in the order given; configs not named in nums
                // keep their old seq.
                leadsConfigMapper.updateById(leadsConfig);
            }
        } else {
            Map<String, LeadsConfig> configsMap = leadsConfigMapper.selectList(Wrappers.<LeadsConfig>query()
                    .eq("biz_id", bizId))
                    .stream().collect(Collectors.toMap(LeadsConfig::getNum, Function.identity()));
            int seq = 20;
            for(String num:nums){
                LeadsConfig leadsConfig = configsMap.get(num);
                leadsConfig.setSeq(seq++);
                leadsConfigMapper.updateById(leadsConfig);
            }
        }

    }

    /**
     * Deletes a non-system field of the login business, found by num, together with all its
     * options, in one transaction.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(String num) {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "编号不能为空");
        LeadsConfig leadsConfig = leadsConfigMapper.selectOne(Wrappers.<LeadsConfig>query()
                .eq("biz_id", LoginUtils.getCurrentUserBizId()).eq("num", num));
        if (leadsConfig == null) {
            throw new com.kuaike.common.exception.BusinessException(CommonErrorCode.BUSINESS_ERROR, "字段不存在");
        }
        if(leadsConfig.getIsSystem().equals(1)) {
            throw new com.kuaike.common.exception.BusinessException(CommonErrorCode.BUSINESS_ERROR, "系统内置字段，不允许删除");
        }
        // The config id is read before the delete and then reused to remove the detail rows.
        leadsConfigMapper.deleteById(leadsConfig.getId());
        leadsConfigDetailMapper.delete(Wrappers.<LeadsConfigDetail>query()
                .eq("biz_id",LoginUtils.getCurrentUserBizId())
                .eq("leads_config_id", leadsConfig.getId()));
    }

    /**
     * Throws a business error if another config in the same business and product line already has
     * this name. Rows whose num equals the given num are ignored, so a field does not collide with
     * itself during mod.
     */
    private void nameExists(String num,String name,Long bizId,Long productLineId) {
        List<LeadsConfig> configs = leadsConfigMapper.selectList(Wrappers.<LeadsConfig>query()
                .eq("biz_id",bizId)
                .eq("product_line_id",productLineId)
                .eq("name",name));
        configs = configs.stream().filter(leadsConfig -> !leadsConfig.getNum().equals(num))
                .collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(configs)){
            throw new com.kuaike.common.exception.BusinessException(CommonErrorCode.BUSINESS_ERROR,"字段名已存在");
        }
    }

    /**
     * Inserts one system config row for each BASE or BUSINESS constant of LeadsFieldSysEnum,
     * stamped with the login user's business. Running it in a transaction means a failed insert
     * leaves none of them.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void init() {
        List<LeadsConfig> configs = loadFromEnum();
        configs.stream().forEach(config -> leadsConfigMapper.insert(config));
    }

    /**
     * Returns an empty list without querying when either id is null; otherwise the mapper's query
     * decides which rows qualify.
     */
    @Override
    public List<LeadsConfig> getAllNeedMakeTagGroupConfigs(Long bizId, Long productLineId) {
        log.info("getAllNeedMakeTagGroupConfigs,bizId:{},productLineId:{}", bizId, productLineId);
        if (Objects.isNull(bizId) || Objects.isNull(productLineId)) {
            return Collections.emptyList();
        }
        return this.leadsConfigMapper.getAllNeedMakeTagGroupConfigs(bizId, productLineId);
    }

    /**
     * Collects the extension columns already used by the business's non-system base fields and by
     * the non-system business fields of this product line.
     */
    private List<String> getExtendFieldName(Long bizId,Long productLineId) {
        List<LeadsConfig> configs = leadsConfigMapper.selectList(Wrappers.<LeadsConfig>query()
                .eq("biz_id", bizId)
                .eq("config_type", ConfigType.BASE.getValue())
                .eq("is_system", 0)
        );
        configs.addAll(leadsConfigMapper.selectList(Wrappers.<LeadsConfig>query()
                .eq("biz_id", bizId)
                .eq("config_type", ConfigType.BUSINESS.getValue())
                .eq("product_line_id", productLineId)
                .eq("is_system", 0)
        ));
        return configs.stream().map(LeadsConfig::getFieldName).collect(Collectors.toList());
    }

    /**
     * Collects the extension columns used by every non-system config of the business, whatever its
     * type or product line.
     */
    private List<String> getExtendFieldName(Long bizId) {
        List<LeadsConfig> configs = leadsConfigMapper.selectList(Wrappers.<LeadsConfig>query()
                .eq("biz_id", bizId)
                .eq("is_system", 0)
        );
        return configs.stream().map(LeadsConfig::getFieldName).collect(Collectors.toList());
    }

    /**
     * Chooses an unused extension column for a new field. configType 0 checks usage across the
     * whole business and takes the first free column; any other type checks the base fields plus
     * the product line and takes the last free one. With columns [c1, c2, c3, c4] and c4 used,
     * type 0 gets c1 and type 1 gets c3. Throws when none are left.
     */
    private String getExtendFieldName(int configType, Long bizId, Long productLineId) {
        // A copy of the extension list is made, so removeAll does not change the shared
        // LeadsConfExtend.extendFields.
        List<String> allExtends = Lists.newArrayList(LeadsConfExtend.extendFields);
        List<String> used = configType == 0 ? getExtendFieldName(bizId) :
                getExtendFieldName(bizId, productLineId);
        allExtends.removeAll(used);
        if(CollectionUtils.isEmpty(allExtends)){
            throw new com.kuaike.common.exception.BusinessException(CommonErrorCode.BUSINESS_ERROR, "扩展字段已用净");
        }
        return configType == 0?allExtends.get(0):
                allExtends.get(allExtends.size()-1);
    }

    /**
     * Lists disabled non-system BUSINESS fields of one product line as base dtos, without options,
     * sorted by seq.
     */
    @Override
    public List<LeadsConfBaseDto> listUnEnableExtend(Long bizId, Long productLineId) {
        Preconditions.checkArgument(bizId != null);
        Preconditions.checkArgument(productLineId != null, "productLineId is null");
        List<LeadsConfig> configs = leadsConfigMapper.selectList(Wrappers.<LeadsConfig>query()
                .eq("biz_id", bizId)
                .eq("config_type", ConfigType.BUSINESS.getValue())
                .eq("product_line_id", productLineId)
                .eq("is_enable", 0)
                .eq("is_system", 0));
        if (CollectionUtils.isEmpty(configs)) {
            return Lists.newArrayList();
        }
        List<LeadsConfBaseDto> businessDtos = configs.stream().map(leadsConfig -> buildBase(leadsConfig))
                .collect(Collectors.toList());
        businessDtos.sort((a,b)-> Integer.compare(a.getSeq(),b.getSeq()));
        return businessDtos;
    }

    /**
     * Lists disabled system fields of the business across all product lines as base dtos, without
     * options, sorted by seq.
     */
    @Override
    public List<LeadsConfBaseDto> listUnEnableSys(Long bizId) {
        List<LeadsConfig> configs = leadsConfigMapper.selectList(Wrappers.<LeadsConfig>query()
                .eq("biz_id", bizId)
                .eq("is_enable", 0)
                .eq("is_system", 1));
        if (CollectionUtils.isEmpty(configs)) {
            return Lists.newArrayList();
        }
        List<LeadsConfBaseDto> businessDtos = configs.stream().map(leadsConfig -> buildBase(leadsConfig))
                .collect(Collectors.toList());
        businessDtos.sort((a,b)-> Integer.compare(a.getSeq(),b.getSeq()));
        return businessDtos;
    }

    /**
     * Copies only the six columns shown; num, enable flag, editability and options are left unset.
     */
    private LeadsConfBaseDto buildBase(LeadsConfig leadsConfig) {
        return LeadsConfBaseDto.builder()
                .fieldName(leadsConfig.getFieldName())
                .name(leadsConfig.getName())
                .type(leadsConfig.getType())
                .isRequired(leadsConfig.getIsRequired())
                .configType(leadsConfig.getConfigType())
                .seq(leadsConfig.getSeq())
                .build();
    }

    /**
     * Copies the columns for the management view and turns updateTime into epoch milliseconds.
     * Updater name, product line labels and options are filled in later by the callers.
     */
    private LeadsConfDto build(LeadsConfig leadsConfig) {
        return LeadsConfDto.builder()
                .editable(leadsConfig.getEditable())
                .isSystem(leadsConfig.getIsSystem())
                .updateTime(leadsConfig.getUpdateTime().getTime())
                .fieldName(leadsConfig.getFieldName())
                .name(leadsConfig.getName())
                .num(leadsConfig.getNum())
                .type(leadsConfig.getType())
                .seq(leadsConfig.getSeq())
                .isRequired(leadsConfig.getIsRequired())
                .configType(leadsConfig.getConfigType())
                .isEnable(leadsConfig.getIsEnable())
                .isNeedMakeGroupTag(leadsConfig.getIsMakeTagGroup())
                .build();
    }

    /**
     * Attaches the config's options sorted by seq, carrying only seq and name. The list inside
     * detailMap is sorted in place. Leaves details unset when the config has no options.
     */
    private LeadsConfDto getLeadsConfDto(Map<Long, List<LeadsConfigDetail>> detailMap, LeadsConfig leadsConfig, LeadsConfDto dto) {
        List<LeadsConfigDetail> details = detailMap.get(leadsConfig.getId());
        if(CollectionUtils.isNotEmpty(details)){
            details.sort((a,b)-> Integer.compare(a.getSeq(),b.getSeq()));
            dto.setDetails(details.stream().map(detail-> {
                return LeadsConfDetailDto.builder()
                        .seq(detail.getSeq())
                        .name(detail.getName())
                        .build();
            }).collect(Collectors.toList()));
        }
        return dto;
    }

    /**
     * Same option mapping as the overload above, but for the base dto used by the enabled and
     * disabled listings.
     */
    private LeadsConfBaseDto getLeadsConfDto(Map<Long, List<LeadsConfigDetail>> detailMap, LeadsConfig leadsConfig, LeadsConfBaseDto dto) {
        List<LeadsConfigDetail> details = detailMap.get(leadsConfig.getId());
        if(CollectionUtils.isNotEmpty(details)){
            details.sort((a,b)-> Integer.compare(a.getSeq(),b.getSeq()));
            dto.setDetails(details.stream().map(detail-> {
                return LeadsConfDetailDto.builder()
                        .seq(detail.getSeq())
                        .name(detail.getName())
                        .build();
            }).collect(Collectors.toList()));
        }
        return dto;
    }

    /**
     * Builds, without saving, one row per enum constant whose configType is BASE or BUSINESS. Each
     * row is marked as a system field with product_line_id 0, required, enabled and type 0, and
     * takes its seq and editability from the enum.
     */
    private List<LeadsConfig> loadFromEnum() {
        List<LeadsConfig> configs = Lists.newArrayList();
        for(LeadsFieldSysEnum fieldSysEnum:LeadsFieldSysEnum.values()){
            if(fieldSysEnum.getConfigType() == ConfigType.BASE.getValue()||
                    fieldSysEnum.getConfigType() == ConfigType.BUSINESS.getValue()) {
                configs.add(LeadsConfig.builder()
                        .fieldName(fieldSysEnum.getFieldName())
                        .name(fieldSysEnum.getName())
                        .editable(fieldSysEnum.isEditable() ? 1 : 0)
                        .configType(fieldSysEnum.getConfigType())
                        .type(0)
                        .seq(fieldSysEnum.getSeq())
                        .productLineId(0L)
                        .isRequired(1)
                        .isEnable(1)
                        .num(idGen.getNum())
                        .isSystem(1)
                        .bizId(LoginUtils.getCurrentUserBizId())
                        .corpId(LoginUtils.getCurrentUserCorpId())
                        .createBy(LoginUtils.getCurrentUserId())
                        .updateBy(LoginUtils.getCurrentUserId())
                        .createTime(new Date())
                        .updateTime(new Date())
                        .build());
            }
        }
        return configs;
    }

    @Override
    public List<SearchableResp> getSearchable(SearchableReq params) {
        // Defaults to 0 when params is null or its num is blank, so the mapper is then asked for
        // rows not tied to a product line.
        Long productLineId = 0L;
        if(params != null && StringUtils.isNotBlank(params.getProductLineNum())) {
            productLineId = productLineService.getProductLineId(params.getProductLineNum());
        }
        Long bizId = LoginUtils.getCurrentUserBizId();
        List<LeadsConfig> leadsConfigs = leadsConfigMapper.searchableList(bizId, productLineId);
        if(CollectionUtils.isEmpty(leadsConfigs)) {
            return Lists.newArrayList();
        }
        Set<Long> configIds = leadsConfigs.stream().map(it->it.getId()).collect(Collectors.toSet());
        // Options are loaded for all returned configs in one query keyed only by config id.
        List<LeadsConfigDetail> configDetails = leadsConfigDetailMapper.selectList(new QueryWrapper<LeadsConfigDetail>()
                .in("leads_config_id", configIds));
        // Groups option names by config id in the order the query returns them.
        Map<Long, List<String>> configDetailMap = Maps.newHashMap();
        for(LeadsConfigDetail detail : configDetails) {
            if(configDetailMap.containsKey(detail.getLeadsConfigId())) {
                configDetailMap.get(detail.getLeadsConfigId()).add(detail.getName());
            } else {
                configDetailMap.put(detail.getLeadsConfigId(), Lists.newArrayList(detail.getName()));
            }
        }
        List<SearchableResp> result = Lists.newArrayList();
        for(LeadsConfig config : leadsConfigs) {
            SearchableResp resp = new SearchableResp();
            resp.setName(config.getName());
            resp.setFieldName(config.getFieldName());
            resp.setType(config.getType());
            // Only SELECT and MULTI_SELECT fields get options; a select field without detail rows
            // gets null from the map.
            if(config.getType() == LeadsConfigDataType.SELECT.getValue() ||
                    config.getType() == LeadsConfigDataType.MULTI_SELECT.getValue()) {
                resp.setOptions(configDetailMap.get(config.getId()));
            }
            result.add(resp);
        }
        return result;
    }
}
