/*
 * Gets the download URL of the customer-update import template for one business and sales line,
 * and rebuilds the template whenever the custom field names have changed.
 * getCustomerUpdateTemplateUrl joins the current custom field names with commas into a snapshot
 * and compares it with the snapshot stored on the existing template record. It calls generate only
 * when no record exists or the two snapshots differ. generate builds and stores the workbook,
 * marks the old record deleted and inserts a new record with the new snapshot and a version
 * number. getHeaders converts the header configuration from the import template service into
 * response objects.
 */
package cn.mirevo.crm.sal.imports.service.impl;

import cn.mirevo.crm.common.dto.conf.LeadsConfBaseDto;
import cn.mirevo.crm.common.enums.TemplateTypeEnum;
import cn.mirevo.crm.common.service.CrmTemplateService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsConfBaseResp;
import cn.mirevo.crm.common.service.dto.req.CrmTemplateReq;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.config.entity.ProductLine;
import cn.mirevo.crm.dal.config.mapper.LeadsConfigMapper;
import cn.mirevo.crm.dal.config.mapper.ProductLineMapper;
import cn.mirevo.crm.dal.imports.entity.ImportTemplate;
import cn.mirevo.crm.dal.imports.mapper.ImportTemplateMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.imports.service.ImportTemplateService;
import cn.mirevo.crm.sal.imports.service.util.ImportTemplateWorkbook;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 自定义字段模板生成服务
 */
@Service
public class CrmTemplateServiceImpl implements CrmTemplateService {
    private static final Logger log = LoggerFactory.getLogger(CrmTemplateServiceImpl.class);

    @Resource
    private IdGen idGen;
    @Resource
    private ImportTemplateService importTemplateService;
    @Resource
    private ProductLineMapper productLineMapper;
    @Resource
    private LeadsConfigMapper leadsConfigMapper;
    @Resource
    private ImportTemplateMapper importTemplateMapper;

    /**
     * Columns that lead every generated template, in this order; generate places the custom field
     * names after them.
     */
    private static final List<String> FIXED_HEADS = Lists.newArrayList(
            "手机号", "客户名称", "标签组名", "标签", "绑定人", "客户阶段", "数据渠道");

    /**
     * Returns an empty string when the sales line number does not resolve to an id for the
     * business. Otherwise it returns the URL of a template whose snapshot matches the current
     * custom fields. The business id goes into BizTableContext before any mapper call and is
     * cleared in the finally block, so it is removed even when a lookup or generation throws.
     */
    public String getCustomerUpdateTemplateUrl(CrmTemplateReq req) {
        log.info("getTemplateUrl,req:{}", req);
        req.validateParams();

        Long bizId = req.getBizId();
        String corpId = req.getCorpId();
        BizTableContext.putBizId(bizId);
        try {
        Long productLineId = productLineMapper.getIdByNum(req.getBizId(), req.getProductLineId());
        if (Objects.isNull(productLineId)) {
            log.info("根据bizId:{},productLineNum:{}未查询到销售线", req.getBizId(), req.getProductLineId());
            return "";
        }

        List<String> customFieldNames = leadsConfigMapper.queryCustomFieldNames(bizId, productLineId);
        // A null or empty field list gives "". A null stored snapshot is also read as "", so a
        // line with no custom fields keeps reusing its template.
        String currentSnapshot = "";
        if (CollectionUtils.isNotEmpty(customFieldNames)) {
            currentSnapshot = String.join(",", customFieldNames);
        }

        ImportTemplate importTemplate = importTemplateMapper.getTemplate(bizId, productLineId,
                NumberUtils.INTEGER_ZERO, TemplateTypeEnum.CUSTOMER_UPDATE.getValue());
        if (importTemplate == null) {
            // 直接生成
            importTemplate = generate(bizId, corpId, productLineId, req.getOperatorId(), customFieldNames);
        } else {
            // 比较快照是否一致，不一致的直接自动生成
            String oldSnapshot = importTemplate.getSnapshot() == null ? "" : importTemplate.getSnapshot();
            // Example: a stored "A,B" and current fields [A, B, C] give "A,B,C", which differs, so
            // a new template is built. Field order counts as well: [B, A] also differs from "A,B".
            if (!currentSnapshot.equals(oldSnapshot)) {
                importTemplate = generate(bizId, corpId, productLineId, req.getOperatorId(), customFieldNames);
            }
        }

        return importTemplate.getFileUrl();
        } finally {
            BizTableContext.clear();
        }
    }

    /**
     * A null id fails with IllegalArgumentException before the delegate is called. The headers
     * keep their order in the returned list.
     */
    public List<CrmLeadsConfBaseResp> getHeaders(Long bizId, Long productLineId) {
        Preconditions.checkArgument(bizId != null, "bizId 不能为空");
        Preconditions.checkArgument(productLineId != null, "productLineId 不能为空");

        List<LeadsConfBaseDto> headers = importTemplateService.getHeaders(bizId, productLineId);
        return headers.stream()
                .map(this::headerConvertResp)
                .collect(Collectors.toList());
    }

    private ImportTemplate generate(Long bizId, String corpId, Long productLineId,
                                    Long operatorId, List<String> customFieldNames) {
        // Example: custom fields [A, B] start the list, then each fixed head is inserted at its
        // own index 0..6. The result is 手机号, 客户名称, …, 数据渠道, A, B.
        List<String> headers = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(customFieldNames)) {
            headers.addAll(customFieldNames);
        }
        for (int i = 0; i < FIXED_HEADS.size(); i++) {
            headers.add(i, FIXED_HEADS.get(i));
        }
        XSSFWorkbook workbook = ImportTemplateWorkbook.createCustomerUpdateWorkbook(headers);

        String num = idGen.getNum();
        ProductLine productLine = productLineMapper.selectById(productLineId);
        // The prefix is also the stored file name without its .xlsx extension.
        String prefix = buildFileName(productLine.getName(), num);
        String fileName = prefix + ".xlsx";
        String fileUrl = importTemplateService.saveWorkbook(workbook, corpId, prefix);

        // 删除老的模板
        ImportTemplate exist = importTemplateMapper.getTemplate(bizId, productLineId, NumberUtils.INTEGER_ZERO,
                TemplateTypeEnum.CUSTOMER_UPDATE.getValue());
        // The previous record is marked deleted (isDeleted = 1) and updated in place rather than
        // removed. This happens before the new row is inserted.
        if (exist != null) {
            exist.setIsDeleted(1);
            exist.setUpdateBy(operatorId);
            exist.setUpdateTime(new Date());
            importTemplateMapper.updateById(exist);
            log.info("delete exist import template, id={}", exist.getId());
        }

        // 当前版本
        int version = importTemplateMapper.countAllExist(bizId, productLineId,
                TemplateTypeEnum.CUSTOMER_UPDATE.getValue()) + 1;

        // version is countAllExist plus one, counted after the old record was marked deleted; for
        // example, a count of 2 gives version 3.
        ImportTemplate importTemplate = new ImportTemplate();
        importTemplate.setNum(num);
        importTemplate.setBizId(bizId);
        importTemplate.setCorpId(corpId);
        importTemplate.setProductLineId(productLineId);
        importTemplate.setSnapshot("");
        // The snapshot is joined the same way as in getCustomerUpdateTemplateUrl, so the next
        // comparison there matches while the fields stay unchanged.
        if (CollectionUtils.isNotEmpty(customFieldNames)) {
            importTemplate.setSnapshot(String.join(",", customFieldNames));
        }
        importTemplate.setFileName(fileName);
        importTemplate.setFileUrl(fileUrl);
        importTemplate.setVersion(version);
        importTemplate.setType(NumberUtils.INTEGER_ZERO);
        importTemplate.setCreateBy(operatorId);
        importTemplate.setCreateTime(new Date());
        importTemplate.setUpdateBy(operatorId);
        importTemplate.setUpdateTime(new Date());
        importTemplate.setTemplateType(TemplateTypeEnum.CUSTOMER_UPDATE.getValue());
        importTemplateMapper.insert(importTemplate);
        return importTemplate;
    }

    /**
     * Example: name "Main" and num "1001" give "手机线索更新_Main_1001". A null name drops that part and
     * gives "手机线索更新_1001".
     */
    private String buildFileName(String productLineName, String num) {
        StringBuilder sb = new StringBuilder();
        sb.append("手机线索更新");
        if (productLineName != null) {
            sb.append('_');
            sb.append(productLineName);
        }
        sb.append('_').append(num);

        return sb.toString();
    }

    /**
     * Copies the six header attributes one by one without changing them.
     */
    private CrmLeadsConfBaseResp headerConvertResp(LeadsConfBaseDto dto) {
        CrmLeadsConfBaseResp resp = new CrmLeadsConfBaseResp();
        resp.setName(dto.getName());
        resp.setConfigType(dto.getConfigType());
        resp.setFieldName(dto.getFieldName());
        resp.setIsRequired(dto.getIsRequired());
        resp.setSeq(dto.getSeq());
        resp.setType(dto.getType());
        return resp;
    }

}
