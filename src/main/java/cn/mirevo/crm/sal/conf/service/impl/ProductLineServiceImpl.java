/*
 * Manages product lines, here called sales lines, for the current login's business: create,
 * rename, soft delete, single and bulk lookups, and resolving a line from an id or num with a
 * fallback default. Every query filters on biz_id, and most filter on is_deleted = 0, so removed
 * lines stay in the table but are hidden. Each write clears the current business's field in a
 * Redis hash, so the next reader of that cache must reload it. Callers identify a line by its
 * string num, while other tables link to it by numeric id.
 */
package cn.mirevo.crm.sal.conf.service.impl;

import cn.mirevo.crm.common.dto.conf.ProductLineDto;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.config.entity.ProductLine;
import cn.mirevo.crm.dal.config.mapper.LeadsAllocRulesMapper;
import cn.mirevo.crm.dal.config.mapper.ProductLineMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.sal.conf.service.ProductLineService;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Preconditions;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 销售线管理
 */
@Service
public class ProductLineServiceImpl implements ProductLineService {

    @Autowired
    ProductLineMapper productLineMapper;

    /**
     * This mapper, the leads lib mapper and the allocation rules mapper are used only by delete,
     * to refuse removing a line that is still referenced.
     */
    @Autowired
    RawLeadsLibMapper rawLeadsLibMapper;

    @Autowired
    LeadsLibMapper leadsLibMapper;

    @Autowired
    private IdGen idGen;

    @Autowired
    private LeadsAllocRulesMapper leadsAllocRulesMapper;

    /**
     * Name of a Redis hash whose fields are business ids as strings; the default applies when the
     * property is unset.
     */
    @Value("${crm.bizId2ProductLineKey:crmBizId2ProductLineKey}")
    private String bizId2ProductLineKey;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * Creates a line after checking that the name is unique among this business's active lines,
     * and returns the new num.
     */
    @Override
    public String add(ProductLineDto productLineDto) {
        Preconditions.checkArgument(StringUtils.isNotBlank(productLineDto.getName()), "名称为空");
        // Only active lines count, so a soft-deleted line's name can be reused.
        ProductLine exists = productLineMapper.selectOne(Wrappers.<ProductLine>query()
                .eq("biz_id", LoginUtils.getCurrentUserBizId())
                .eq("name", productLineDto.getName())
                .eq("is_deleted", 0));
        if (exists != null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "名称重复");
        }
        ProductLine productLine = new ProductLine();
        // The num from idGen is the public key that the other methods and callers use to find this
        // row.
        productLine.setNum(idGen.getNum());
        productLine.setBizId(LoginUtils.getCurrentUserBizId());
        productLine.setCorpId(LoginUtils.getCurrentUserCorpId());
        productLine.setName(productLineDto.getName());
        productLine.setRemark(productLineDto.getRemark());
        productLine.setCreateBy(LoginUtils.getCurrentUserId());
        productLine.setUpdateBy(LoginUtils.getCurrentUserId());
        productLine.setCreateTime(new Date());
        productLine.setUpdateTime(new Date());
        productLine.setIsDeleted(0);
        // The cache field is cleared only after the insert, so a reload reads the new row.
        productLineMapper.insert(productLine);
        // 清除缓存
        stringRedisTemplate.opsForHash().delete(bizId2ProductLineKey, String.valueOf(LoginUtils.getCurrentUserBizId()));
        return productLine.getNum();
    }

    /**
     * Renames a line or changes its remark; the num in the DTO picks the row and is never changed.
     */
    @Override
    public String mod(ProductLineDto productLineDto) {
        Preconditions.checkArgument(StringUtils.isNotBlank(productLineDto.getName()), "名称为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(productLineDto.getNum()), "编号为空");

        ProductLine exists = productLineMapper.selectOne(Wrappers.<ProductLine>query()
                .eq("biz_id", LoginUtils.getCurrentUserBizId())
                .eq("name", productLineDto.getName())
                .eq("is_deleted", 0));
        // A name match on the same num is allowed, so saving a line under its current name passes;
        // a match on another num is a duplicate.
        if (exists != null && !exists.getNum().equals(productLineDto.getNum())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "名称重复");
        }
        // Unlike the name check, this lookup matches by num without an is_deleted condition.
        exists = productLineMapper.selectOne(Wrappers.<ProductLine>query()
                .eq("biz_id", LoginUtils.getCurrentUserBizId())
                .eq("num", productLineDto.getNum()));
        if (exists == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "销售线不存在");
        }
        exists.setUpdateBy(LoginUtils.getCurrentUserId());
        exists.setUpdateTime(new Date());
        exists.setName(productLineDto.getName());
        exists.setRemark(productLineDto.getRemark());
        // updateById writes through the primary key of the loaded row, so id, bizId and createTime
        // keep their stored values.
        productLineMapper.updateById(exists);
        // 清除缓存
        stringRedisTemplate.opsForHash().delete(bizId2ProductLineKey, String.valueOf(LoginUtils.getCurrentUserBizId()));
        return exists.getNum();
    }

    /**
     * Soft-deletes a line only when no leads lib, raw leads lib or active allocation rule refers
     * to its id.
     */
    @Override
    public void delete(String productLineNum) {
        Preconditions.checkArgument(StringUtils.isNotBlank(productLineNum), "编号为空");

        ProductLine exists = productLineMapper.selectOne(Wrappers.<ProductLine>query()
                .eq("biz_id", LoginUtils.getCurrentUserBizId())
                .eq("num", productLineNum));
        if (exists == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "销售线不存在");
        }

        // The query is built untyped, so it is cast to the raw Wrapper to fit this mapper; any
        // matching row blocks deletion, deleted or not.
        List<?> leadsLibs = leadsLibMapper.selectList((Wrapper) Wrappers.query()
                .eq("biz_id", exists.getBizId())
                .eq("product_line_id", exists.getId()));
        if (CollectionUtils.isNotEmpty(leadsLibs)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "销售线已经被使用不允许删除");
        }
        List<?> rawLeadsLibs = rawLeadsLibMapper.selectList((Wrapper) Wrappers.query()
                .eq("biz_id", exists.getBizId())
                .eq("product_line_id", exists.getId()));
        if (CollectionUtils.isNotEmpty(rawLeadsLibs)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "销售线已经被使用不允许删除");
        }
        // Only allocation rules with is_deleted = 0 block deletion, unlike the two checks above.
        List<?> leadsAllocRules = leadsAllocRulesMapper.selectList((Wrapper) Wrappers.query()
                .eq("biz_id", exists.getBizId())
                .eq("product_line_id", exists.getId())
                .eq("is_deleted", 0)
        );
        if (CollectionUtils.isNotEmpty(leadsAllocRules)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "销售线已经被使用不允许删除");
        }
        // The row is kept with is_deleted = 1, so getNumIdMap and getIdNumMap still return it.
        exists.setIsDeleted(1);
        exists.setUpdateBy(LoginUtils.getCurrentUserId());
        exists.setUpdateTime(new Date());
        productLineMapper.updateById(exists);
        // 清除缓存
        stringRedisTemplate.opsForHash().delete(bizId2ProductLineKey, String.valueOf(LoginUtils.getCurrentUserBizId()));
    }

    /**
     * Returns name, num and remark of an active line, or throws a business error if the num is
     * unknown or deleted.
     */
    @Override
    public ProductLineDto get(String productLineNum) {
        Preconditions.checkArgument(StringUtils.isNotBlank(productLineNum), "编号为空");

        ProductLine exists = productLineMapper.selectOne(Wrappers.<ProductLine>query()
                .eq("biz_id", LoginUtils.getCurrentUserBizId())
                .eq("num", productLineNum)
                .eq("is_deleted", 0));
        if (exists == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "销售线不存在");
        }
        return ProductLineDto.builder().name(exists.getName()).num(exists.getNum()).remark(exists.getRemark()).build();
    }

    /**
     * Which rows getIdByNum sees is decided by the mapper; this method only turns a null result
     * into a business error.
     */
    @Override
    public Long getProductLineId(String productLineNum) {
        Preconditions.checkArgument(StringUtils.isNotBlank(productLineNum), "编号为空");
        Long id = productLineMapper.getIdByNum(LoginUtils.getCurrentUserBizId(), productLineNum);
        if (id == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "销售线不存在");
        }
        return id;
    }

    /**
     * Uses the bizId the caller passes rather than the login's, so it works without a logged-in
     * user context.
     */
    @Override
    public String getNumById(Long bizId, Long id) {
        Preconditions.checkArgument(id != null, "销售线id未空");
        String num = productLineMapper.getNumById(bizId, id);
        if (num == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "销售线不存在");
        }
        return num;

    }

    /**
     * Covers every line of the business, deleted ones included; Collectors.toMap throws
     * IllegalStateException if two rows share a num.
     */
    @Override
    public Map<String, Long> getNumIdMap() {
        return productLineMapper.selectList(Wrappers.<ProductLine>query()
                        .eq("biz_id", LoginUtils.getCurrentUserBizId()))
                .stream().collect(Collectors.toMap(ProductLine::getNum, ProductLine::getId));
    }

    /**
     * The reverse of getNumIdMap over the same rows, deleted ones included, keyed by id.
     */
    @Override
    public Map<Long, String> getIdNumMap() {
        return productLineMapper.selectList(Wrappers.<ProductLine>query()
                        .eq("biz_id", LoginUtils.getCurrentUserBizId()))
                .stream().collect(Collectors.toMap(ProductLine::getId, ProductLine::getNum));
    }

    /**
     * Returns the entity, not a DTO, so callers get the id and audit fields too.
     */
    @Override
    public ProductLine getByNum(String productLineNum) {
        Preconditions.checkArgument(StringUtils.isNotBlank(productLineNum), "编号为空");
        ProductLine productLine = productLineMapper.selectOne(Wrappers.<ProductLine>query()
                .eq("biz_id", LoginUtils.getCurrentUserBizId())
                .eq("num", productLineNum)
                .eq("is_deleted", 0));
        if (productLine == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "销售线找不到");
        }
        return productLine;
    }

    /**
     * Requires the id to belong to the login's business and to be active.
     */
    @Override
    public ProductLine getById(Long productLineId) {
        Preconditions.checkArgument(productLineId != null, "id为空");
        ProductLine productLine = productLineMapper.selectOne(Wrappers.<ProductLine>query()
                .eq("biz_id", LoginUtils.getCurrentUserBizId())
                .eq("id", productLineId)
                .eq("is_deleted", 0));
        if (productLine == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "销售线未找到");
        }
        return productLine;
    }

    /**
     * Lists active lines as DTOs in id order; for ids 7, 3, 5 the result is ordered 3, 5, 7.
     */
    @Override
    public List<ProductLineDto> list() {
        List<ProductLine> lines = productLineMapper.selectList(Wrappers.<ProductLine>query()
                .eq("biz_id", LoginUtils.getCurrentUserBizId())
                .eq("is_deleted", 0));

        // 按id升序排列
        lines.sort((a, b) -> Long.compare(a.getId(), b.getId()));
        return lines.stream()
                .map(a -> ProductLineDto.builder().name(a.getName()).num(a.getNum()).remark(a.getRemark()).build())
                .collect(Collectors.toList());
    }

    /**
     * Maps id to DTO for active lines only, so ids of deleted lines give null on lookup.
     */
    @Override
    public Map<Long, ProductLineDto> getProductMap() {
        return productLineMapper.selectList(Wrappers.<ProductLine>query()
                .eq("biz_id", LoginUtils.getCurrentUserBizId())
                .eq("is_deleted", 0)).stream()
                .collect(Collectors.toMap(ProductLine::getId, productLine -> ProductLineDto.builder()
                        .num(productLine.getNum())
                        .name(productLine.getName())
                        .remark(productLine.getRemark()).build()));
    }

    @Override
    public Long validateProductLineId(Long bizId, Long productLineId) {
        // 使用传入值或默认第一个销售线
        Long finalProductLineId;

        // A null, zero or negative id counts as not given and takes the default branch.
        if (productLineId != null && productLineId > 0) {
            String num = productLineMapper.getNumById(bizId, productLineId);
            // Preconditions throws IllegalArgumentException, the same type as the missing-lines
            // error below, so callers can handle both alike.
            Preconditions.checkArgument(num != null, "销售线不存在或已删除。");
            finalProductLineId = productLineId;
        } else {
            // The ascending id order makes the first element the default line.
            List<ProductLine> list = productLineMapper.selectList(Wrappers.<ProductLine>query()
                    .eq("biz_id", bizId).eq("is_deleted", 0).orderByAsc("id"));
            if (CollectionUtils.isEmpty(list)) {
                throw new IllegalArgumentException("未初始化销售线，请先初始化CRM系统。");
            }
            finalProductLineId = list.get(0).getId();
        }
        return finalProductLineId;
    }

    /**
     * Works like validateProductLineId but checks a num through getIdByNum and returns a num; a
     * blank num takes the default.
     */
    @Override
    public String validateProductLineNum(Long bizId, String productLineNum) {
        if (StringUtils.isNotBlank(productLineNum)) {
            Long id = productLineMapper.getIdByNum(bizId, productLineNum);
            Preconditions.checkArgument(id != null, "销售线不存在或已删除。");
            return productLineNum;
        }
        List<ProductLine> list = productLineMapper.selectList(Wrappers.<ProductLine>query()
                .eq("biz_id", bizId).eq("is_deleted", 0).orderByAsc("id"));
        if (CollectionUtils.isEmpty(list)) {
            throw new IllegalArgumentException("未初始化销售线，请先初始化CRM系统。");
        }
        return list.get(0).getNum();
    }
}
