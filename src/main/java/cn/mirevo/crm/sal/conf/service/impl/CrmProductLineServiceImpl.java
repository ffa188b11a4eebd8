/*
 * Serves a merchant's product lines to callers of CrmProductLineService. Each of the three lookups
 * stores the bizId in BizTableContext and loads the merchant through scrmBizService. It rejects a
 * merchant that does not exist or has CRM switched off. It then queries ProductLineMapper for that
 * merchant's rows with is_deleted = 0 and copies id, num and name into a CrmProductLineResp.
 * validateProductLineNum passes the check to ProductLineService, setting the context before the
 * call and clearing it afterwards.
 */
package cn.mirevo.crm.sal.conf.service.impl;

import cn.mirevo.crm.common.service.CrmProductLineService;
import cn.mirevo.crm.common.service.dto.resp.CrmProductLineResp;
import cn.mirevo.crm.dal.config.entity.ProductLine;
import cn.mirevo.crm.dal.config.mapper.ProductLineMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.conf.service.ProductLineService;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Preconditions;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class CrmProductLineServiceImpl implements CrmProductLineService {

    private static final Logger log = LoggerFactory.getLogger(CrmProductLineServiceImpl.class);

    @Autowired
    private ScrmBizService scrmBizService;

    @Autowired
    private ProductLineMapper productLineMapper;
    @Autowired
    private ProductLineService productLineService;

    @Value("${crm.bizId2ProductLineKey:crmBizId2ProductLineKey}")
    private String bizId2ProductLineKey;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Override
    public List<CrmProductLineResp> getListByBizId(Long bizId) {

        // The context is set before both the merchant lookup and the query below run.
        BizTableContext.putBizId(bizId);
        // 校验 商户id 是否合法
        BizSimpleDto biz = scrmBizService.getById(bizId);
        // Preconditions.checkArgument throws IllegalArgumentException with the given message, so a
        // missing merchant ends the call before any product line is read.
        Preconditions.checkArgument(biz != null, "该企业不存在或已删除");
        // A null isOpenCrm counts as not enabled; any non-zero value, such as 1, passes.
        Preconditions.checkArgument(biz.getIsOpenCrm() != null && biz.getIsOpenCrm() != 0, "该企业未开通CRM功能");

        // Soft-deleted rows are left out by is_deleted = 0; no ordering is requested, so rows come
        // back in the database's order.
        List<ProductLine> list = productLineMapper.selectList(Wrappers.<ProductLine>query()
                .eq("biz_id", bizId)
                .eq("is_deleted", 0));
        // No rows gives an immutable empty list rather than null, so adding to the result would
        // throw UnsupportedOperationException.
        if (CollectionUtils.isEmpty(list)) {
            log.info("product line not found, bizId={}", bizId);
            return Collections.emptyList();
        }

        List<CrmProductLineResp> result = new ArrayList<>(list.size());
        for (ProductLine it : list) {
            CrmProductLineResp dto = newCrmProductLineResp(it);
            result.add(dto);
        }

        return result;
    }

    @Override
    public CrmProductLineResp getByNum(Long bizId, String num) {
        // Both arguments are checked before the context is touched; a blank num such as "  " is
        // rejected here rather than looked up.
        Preconditions.checkArgument(bizId != null, "商户ID为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "编号为空");

        BizTableContext.putBizId(bizId);
        // 校验 商户id 是否合法
        BizSimpleDto biz = scrmBizService.getById(bizId);
        Preconditions.checkArgument(biz != null, "该企业不存在或已删除");
        Preconditions.checkArgument(biz.getIsOpenCrm() != null && biz.getIsOpenCrm() != 0, "该企业未开通CRM功能");

        // MyBatis-Plus selectOne raises an error when more than one row matches, so num is
        // expected to be unique per merchant among non-deleted rows.
        ProductLine productLine = productLineMapper.selectOne(Wrappers.<ProductLine>query()
                .eq("biz_id", bizId)
                .eq("num", num)
                .eq("is_deleted", 0));
        if (productLine == null) {
            log.info("productLine not found, bizId={}, num={}", bizId, num);
            // Unlike the list lookup, a miss here returns null, which callers must check.
            return null;
        }

        return newCrmProductLineResp(productLine);
    }

    @Override
    public CrmProductLineResp getById(Long bizId, Long id) {
        Preconditions.checkArgument(bizId != null, "商户ID为空");
        Preconditions.checkArgument(id != null, "id为空");
        BizTableContext.putBizId(bizId);
        // 校验 商户id 是否合法
        BizSimpleDto biz = scrmBizService.getById(bizId);
        Preconditions.checkArgument(biz != null, "该企业不存在或已删除");
        Preconditions.checkArgument(biz.getIsOpenCrm() != null && biz.getIsOpenCrm() != 0, "该企业未开通CRM功能");
        ProductLine productLine = productLineMapper.selectOne(Wrappers.<ProductLine>query()
                .eq("biz_id", bizId)
                .eq("id", id)
                .eq("is_deleted", 0));
        // The context is cleared right after the query and before the null check, so both the miss
        // and the hit path leave it empty.
        BizTableContext.clear();
        if (productLine == null) {
            log.info("productLine not found, bizId={}, id={}", bizId, id);
            return null;
        }
        return newCrmProductLineResp(productLine);
    }

    @Override
    public String validateProductLineNum(Long bizId, String productLineNum) {
        BizTableContext.putBizId(bizId);
        String productLine = productLineService.validateProductLineNum(bizId, productLineNum);
        BizTableContext.clear();
        return productLine;

    }

    /**
     * Only id, num and name are copied; no other ProductLine field reaches the response.
     */
    private CrmProductLineResp newCrmProductLineResp(ProductLine it) {
        CrmProductLineResp dto = new CrmProductLineResp();
        dto.setId(it.getId());
        dto.setNum(it.getNum());
        dto.setName(it.getName());
        return dto;
    }
}
