/*
 * Builds, stores and serves Excel import templates for leads, keyed by business, product line,
 * type and template type. getTemplate gets the column list from getHeaders and joins the column
 * names into a snapshot. It compares that snapshot with the stored template and calls generate
 * when there is no template or the snapshot differs. generate renders the workbook through
 * ImportTemplateWorkbook, then saveWorkbook writes it to a temp file and uploads it to Aliyun OSS.
 * generate then soft-deletes the previous record and inserts a new one with the next version
 * number. getHeaders loads enabled field settings, drops mobile1–mobile4 and duplicate field
 * names, and inserts the channel and binding-user columns.
 */
package cn.mirevo.crm.sal.imports.service.impl;

import cn.mirevo.crm.common.dto.conf.LeadsConfBaseDto;
import cn.mirevo.crm.common.enums.TemplateTypeEnum;
import cn.mirevo.crm.common.utils.AliyunOssUtils;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.config.entity.ProductLine;
import cn.mirevo.crm.dal.config.mapper.ProductLineMapper;
import cn.mirevo.crm.dal.imports.entity.ImportTemplate;
import cn.mirevo.crm.dal.imports.mapper.ImportTemplateMapper;
import cn.mirevo.crm.sal.conf.service.LeadsConfService;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.imports.service.ImportConst;
import cn.mirevo.crm.sal.imports.service.ImportTemplateService;
import cn.mirevo.crm.sal.imports.service.util.ImportTemplateWorkbook;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 线索导入模板服务实现
 */
@Service
public class ImportTemplateServiceImpl implements ImportTemplateService, ImportConst {
    private static final Logger log = LoggerFactory.getLogger(ImportTemplateServiceImpl.class);

    @Autowired
    private ImportTemplateMapper importTemplateMapper;
    @Autowired
    private ProductLineMapper productLineMapper;
    @Autowired
    private IdGen idGen;
    @Autowired
    private LeadsConfService leadsConfService;
    @Autowired
    private SysConfigService sysConfigService;
      @Override
    public ImportTemplate getTemplate(@NonNull Long bizId, @NonNull Long productLineId, @NonNull Integer type, Integer templateType) {
        // The current login's corp is passed on to generate, where it keys the OSS upload.
        String corpId = LoginUtils.getCurrentUserCorpId();
        List<LeadsConfBaseDto> headers = getHeaders(bizId, productLineId);
        if (CollectionUtils.isEmpty(headers)) {
            log.warn("缺少销售字段设置，可能未完成相关初始化工作。bizId={}, productLineId={},type={}", bizId, productLineId, type);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "缺少销售字段设置，可能未完成相关初始化工作。");
        }

        // The snapshot is the display names in column order, e.g. columns 姓名 and 手机号 give
        // "姓名,手机号". Renaming, reordering, adding or removing a column changes it, but a change
        // only to a field name does not.
        String snapshot = getSnapshot(headers);
        // 根据扩展字段 类型区分记录
        ImportTemplate template = importTemplateMapper.getTemplate(bizId, productLineId, type, templateType);
        if (template == null) {
            log.warn("找不到专属模板，生成新模板。bizId={}, productLineId={}, headers={},type={}", bizId, productLineId, headers, type);
            // 生成模板，返回
            template = generate(bizId, corpId, productLineId, headers, type, templateType);
        } else if (!snapshot.equals(template.getSnapshot())){
            // equals is called on the fresh snapshot, so a stored template with a null snapshot
            // also counts as expired and is regenerated.
            log.info("模板已过期，生成新模板。bizId={}, productLineId:{}, headers:{},type={}", bizId, productLineId, headers,type);
            // 删除老的模板，生成新模板，返回
            template = generate(bizId, corpId, productLineId, headers, type, templateType);
        }
        return template;
    }

    @Override
    public ImportTemplate generate(@NonNull Long bizId, @NonNull String corpId, @NonNull Long productLineId, @NonNull Integer type, Integer templateType) {
        List<LeadsConfBaseDto> headers = getHeaders(bizId, productLineId);
        // Headers come from getHeaders, so they already exclude mobile1–mobile4 and include the
        // added columns; an empty list makes the overload throw.
        return this.generate(bizId, corpId, productLineId, headers, type, templateType);
    }

    /**
     * 根据指定字段、销售线生成excel，保存并返回下载地址
     *
     * @param headers 指定字段
     * @throws BusinessException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ImportTemplate generate(@NonNull Long bizId, @NonNull String corpId, @NonNull Long productLineId,
                                   @NonNull List<LeadsConfBaseDto> headers, @NonNull Integer type, Integer templateType) {
        Long userId = LoginUtils.getCurrentUserId();
        if (userId == null) {
            // -1 fills the create/update user columns when no user is logged in, so those columns
            // are never null.
            userId = -1L;
        }
        log.info("generate import template, userId={}, bizId={}, corpId={}, productLineId={}, headers={},type={}", userId,
                bizId, corpId, productLineId, headers, type);
        String productLineName = null;
        // Id 0 means the system-wide setting, which has no product line row; productLineName stays
        // null and the file name then has no product-line part.
        if (productLineId > 0) {
            ProductLine productLine = productLineMapper.selectById(productLineId);
            if (productLine == null) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "此销售线不存在或已删除:" + productLineId);
            }
            productLineName = productLine.getName();
        }

        // Checked after the product line lookup, so a missing product line is reported first.
        if (CollectionUtils.isEmpty(headers)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "此销售线未设置任何线索字段");
        }
        // create workbook
        XSSFWorkbook workbook = ImportTemplateWorkbook.createWorkbook(headers, type);

        // save file
        String num = idGen.getNum();
        // E.g. product line "A" and num "123" give "线索导入模板_A_123"; with id 0 the result is
        // "线索导入模板_123".
        String prefix = buildFileName(productLineName, num);
        String fileName = prefix + ".xlsx";
        // The upload happens before any database write, so a rollback of the writes below does not
        // remove the uploaded object.
        String fileUrl = saveWorkbook(workbook, corpId, prefix);

        // save entity
        ImportTemplate exist = importTemplateMapper.getTemplate(bizId, productLineId, type, templateType);
        // The old row is kept and flagged isDeleted=1 rather than removed.
        if (exist != null) {
            exist.setIsDeleted(1);
            exist.setUpdateBy(userId);
            exist.setUpdateTime(new Date());
            importTemplateMapper.updateById(exist);
            log.info("delete exist import template, id={}", exist.getId());
        }

        // E.g. a count of 2 gives version 3. The count is keyed by business, product line and
        // template type but not by type, so templates of different types share one sequence.
        int version = importTemplateMapper.countAllExist(bizId, productLineId, templateType) + 1;

        ImportTemplate importTemplate = new ImportTemplate();
        importTemplate.setNum(num);
        importTemplate.setBizId(bizId);
        importTemplate.setCorpId(corpId);
        importTemplate.setProductLineId(productLineId);
        importTemplate.setSnapshot(getSnapshot(headers));
        importTemplate.setFileName(fileName);
        importTemplate.setFileUrl(fileUrl);
        importTemplate.setVersion(version);
        importTemplate.setType(type);
        importTemplate.setCreateBy(userId);
        importTemplate.setCreateTime(new Date());
        importTemplate.setUpdateBy(userId);
        importTemplate.setUpdateTime(new Date());
        // A null templateType is stored as LEADS_IMPORT, while the lookup above used the raw
        // value.
        importTemplate.setTemplateType(templateType != null ? templateType : TemplateTypeEnum.LEADS_IMPORT.getValue());
        importTemplateMapper.insert(importTemplate);

        return importTemplate;
    }

    /**
     * Uses display names, not field names, so the snapshot follows the labels shown in the sheet.
     */
    private String getSnapshot(List<LeadsConfBaseDto> headers) {
        List<String> list = headers.stream().map(LeadsConfBaseDto::getName).collect(Collectors.toList());
        return StringUtils.join(list, ",");
    }

    /**
     * The same prefix names both the temp file and the uploaded object.
     */
    private String buildFileName(String productLineName, String num) {
        StringBuilder sb = new StringBuilder();
        sb.append("线索导入模板");
        if (productLineName != null) {
            sb.append('_');
            sb.append(productLineName);
        }
        sb.append('_').append(num);
        return sb.toString();
    }

    /**
     * Works in three stages: create a temp file, write the workbook, upload it. Each IOException
     * or upload error becomes a BusinessException, and the temp file is deleted after a write
     * failure and after any upload attempt. Returns the URL given back by
     * AliyunOssUtils.uploadFile.
     */
    @Override
    public String saveWorkbook(XSSFWorkbook workbook, String corpId, String prefix)
            throws BusinessException {
        String fileName = prefix + ".xlsx";
        // create a temp file
        File file = null;
        try {
            // File.createTempFile needs a prefix of at least three characters; prefixes from
            // buildFileName always meet this. Random characters are added, so the temp name
            // differs from fileName.
            file = File.createTempFile(prefix, ".xlsx");
            log.info("file:{}", file);
        } catch (IOException e) {
            log.error("创建临时文件失败, file:{}", fileName, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建临时文件失败");
        }

        // save workbook
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The try-with-resources closes the stream before the upload, so the uploaded file is
            // complete.
            workbook.write(out);
        } catch (IOException e) {
            e.printStackTrace();
            log.error("保存excel模板失败, file:{}", file.getAbsolutePath());
            // delete file
            if (file.exists()) {
                if (!file.delete()) {
                    log.warn("Delete file failed:{}", file.getAbsolutePath());
                }
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "保存excel模板失败");
        }

        // upload
        String fileUrl = null;
        try {
            // The upload uses fileName, not the temp file's random name. The finally block removes
            // the temp file whether the upload succeeds or fails.
            fileUrl = AliyunOssUtils.uploadFile(corpId, file, fileName);
        } catch (Exception e) {
            log.error("上传excel到阿里云失败, file:{}", file.getAbsolutePath(), e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上传excel到阿里云失败");
        } finally {
            // delete file
            if (file.exists()) {
                if (!file.delete()) {
                    log.warn("Delete file failed:{}", file.getAbsolutePath());
                }
            }
        }

        return fileUrl;
    }

    /**
     * 获取模板表头，排除“手机号1”至“手机号4”等字段，并补充数据渠道、绑定人两列
     */
    @Override
    public List<LeadsConfBaseDto> getHeaders(Long bizId, Long productLineId) {
        List<LeadsConfBaseDto> list;
        // 销售线ID为0的话代表系统全局，ID大于0则查某一销售线的值
        if (productLineId == 0) {
            list = leadsConfService.listEnableSys(bizId);
        } else {
            // The product line id is turned into its num, and the enabled fields are listed by
            // that num.
            String num = productLineMapper.getNumById(bizId, productLineId);
            list = leadsConfService.listAllEnable(bizId, num);
        }
        log.info("bizId={}, productLineId={}, headers={}", bizId, productLineId, list);

        // 需要排除的字段内
        Set<String> ignore = Sets.newHashSet("mobile1", "mobile2", "mobile3", "mobile4");
        // Holds the field names kept so far, so the first occurrence of a field name wins. The
        // display names of later duplicates go to duplicated for the warning below.
        Set<String> exists = Sets.newHashSet();
        List<String> duplicated = Lists.newArrayList();
        // 过滤以上排除字段，以及去除重复的字段
        List<LeadsConfBaseDto> actualHeaders = list.stream().filter(it -> {
            String fieldName = it.getFieldName();
            if (ignore.contains(fieldName)) {
                return false;
            }
            // 去重
            if (exists.contains(fieldName)) {
                duplicated.add(it.getName());
                return false;
            }
            exists.add(fieldName);
            return true;
        }).collect(Collectors.toList());

        // 模板里自动插入两项自定义项目，数据渠道放在手机号、姓名之后，绑定人紧随数据渠道

        if (!exists.contains("channel_id")) {
            // Added only when the settings lack channel_id; when it is already configured, it
            // keeps its configured position.
            LeadsConfBaseDto dto = new LeadsConfBaseDto();
            dto.setFieldName("channel_id");
            dto.setName("数据渠道");
            dto.setConfigType(0);
            dto.setType(0);
            dto.setIsRequired(0);
            dto.setSeq(999);

            // Both loops record the last index of mobile and name.
            int mobileIndex = -1, nameIndex = -1;
            for (int i = 0; i < actualHeaders.size(); i++) {
                LeadsConfBaseDto it = actualHeaders.get(i);
                if ("mobile".equals(it.getFieldName())) {
                    mobileIndex = i;
                } else if ("name".equals(it.getFieldName())) {
                    nameIndex = i;
                }
            }
            // Inserts after whichever of mobile and name comes later. E.g. [name, mobile, age]
            // gives index 2 and [name, mobile, 数据渠道, age]; with neither present the column is
            // appended at the end.
            int index = Math.max(mobileIndex, nameIndex);
            if (index == -1) {
                index = actualHeaders.size();
            } else {
                index++;
            }

            actualHeaders.add(index, dto);
        }
        if (!exists.contains("binding_user_identifier")) {
            LeadsConfBaseDto dto = new LeadsConfBaseDto();
            dto.setFieldName("binding_user_identifier");
            dto.setName("绑定人");
            dto.setConfigType(1);
            dto.setType(0);
            dto.setIsRequired(0);
            dto.setSeq(998);

            // Finds channel_id wherever it now is, whether configured or just inserted. E.g.
            // [name, mobile, 数据渠道, age] gives index 3, so 绑定人 follows 数据渠道; without channel_id it
            // is appended.
            int channelIndex = -1;
            for (int i = 0; i < actualHeaders.size(); i++) {
                LeadsConfBaseDto it = actualHeaders.get(i);
                if ("channel_id".equals(it.getFieldName())) {
                    channelIndex = i;
                }
            }
            if (channelIndex == -1) {
                channelIndex = actualHeaders.size();
            } else {
                channelIndex++;
            }
            actualHeaders.add(channelIndex, dto);
        }

        List<String> names = actualHeaders.stream().map(LeadsConfBaseDto::getName).collect(Collectors.toList());
        log.info("actual columns:{}", names);
        // Duplicates are only logged; they have already been dropped from the columns.
        if (CollectionUtils.isNotEmpty(duplicated)) {
            log.warn("表头字段重复:{}", duplicated);
        }
        return actualHeaders;
    }
}
