/*
 * Takes an uploaded spreadsheet of raw leads, checks the request and the sheet on the calling
 * thread, then hands the parsed rows to an ImportTaskRunner on a background pool and reports
 * progress for it. addTask validates the request and turns its public numbers into internal ids.
 * startTask saves the upload to a temp file, checks the template header and scans the rows,
 * records an import task and sub-task, and submits the runner with an ImportContext that now holds
 * the file and workbook. The runner is given this service, whose doSaveAndAlloc (per-row customer,
 * lead, tag and allocation writes), updateImportProgress (Redis progress entry) and onFinished
 * (final counts on the sub-task) are its public entry points. getTaskProgress reads the Redis
 * entry and falls back to the sub-task row once that entry is gone.
 */
package cn.mirevo.crm.sal.imports.service.impl;

import cn.mirevo.crm.common.dto.StrIdDto;
import cn.mirevo.crm.common.dto.conf.LeadsConfBaseDto;
import cn.mirevo.crm.common.dto.conf.SalesModelConf;
import cn.mirevo.crm.common.dto.conf.ShuffleRuleMatchResult;
import cn.mirevo.crm.common.dto.transfer.BindingReqDto;
import cn.mirevo.crm.common.dto.transfer.BindingToDeptLibReqDto;
import cn.mirevo.crm.common.enums.AllocMode;
import cn.mirevo.crm.common.enums.AllocType;
import cn.mirevo.crm.common.enums.LeadsFieldSysEnum;
import cn.mirevo.crm.common.enums.LeadsStatus;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.enums.RawLeadsAllocRule;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.enums.WhereIs;
import cn.mirevo.crm.common.utils.AliyunOssUtils;
import cn.mirevo.crm.common.utils.BeanCopier;
import cn.mirevo.crm.common.utils.BeanCover;
import cn.mirevo.crm.common.utils.FileSize;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.common.utils.StopWatchDto;
import cn.mirevo.crm.dal.config.entity.LeadsConfig;
import cn.mirevo.crm.dal.config.entity.LeadsTransferRules;
import cn.mirevo.crm.dal.config.mapper.ProductLineMapper;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.imports.entity.ImportSubTask;
import cn.mirevo.crm.dal.imports.entity.ImportTask;
import cn.mirevo.crm.dal.imports.mapper.ImportSubTaskMapper;
import cn.mirevo.crm.dal.imports.mapper.ImportTaskMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTagMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.conf.service.LeadsConfService;
import cn.mirevo.crm.sal.conf.service.LeadsTransferRulesService;
import cn.mirevo.crm.sal.conf.service.RuleMatchService;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.follow.service.CustomerTrendService;
import cn.mirevo.crm.sal.imports.dto.ImportContext;
import cn.mirevo.crm.sal.imports.dto.ImportProgress;
import cn.mirevo.crm.sal.imports.dto.ImportRow;
import cn.mirevo.crm.sal.imports.dto.req.RawLeadsAddTaskReq;
import cn.mirevo.crm.sal.imports.dto.resp.RawLeadsTaskProgressResp;
import cn.mirevo.crm.sal.imports.dto.resp.WhereDto;
import cn.mirevo.crm.sal.imports.enums.ProcessState;
import cn.mirevo.crm.sal.imports.service.ImportConst;
import cn.mirevo.crm.sal.imports.service.ImportTemplateService;
import cn.mirevo.crm.sal.imports.service.LeadsWhereService;
import cn.mirevo.crm.sal.imports.service.RawLeadsImportService;
import cn.mirevo.crm.sal.imports.service.alloc.IAllocStrategy;
import cn.mirevo.crm.sal.imports.service.alloc.RandomAllocStrategy;
import cn.mirevo.crm.sal.imports.service.alloc.RoundAllocStrategy;
import cn.mirevo.crm.sal.imports.service.runner.ImportTaskRunner;
import cn.mirevo.crm.sal.leads.dto.LeadsToEsModel;
import cn.mirevo.crm.sal.leads.service.CustomerSyncService;
import cn.mirevo.crm.sal.leads.service.LeadsBusinessExtensionService;
import cn.mirevo.crm.sal.leads.service.LeadsCommonService;
import cn.mirevo.crm.sal.leads.service.LeadsExtInfoService;
import cn.mirevo.crm.sal.leads.service.LeadsTagService;
import cn.mirevo.crm.sal.task.CustomerAssociateTask;
import cn.mirevo.crm.sal.transfer.service.TransferService;
import cn.mirevo.crm.sal.transfer.service.impl.LeadsToEsServiceImp;
import cn.mirevo.customer.center.enums.CustomerFollowType;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.ExcelUtil;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.enums.TagAutoType;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.ScrmTagAutoService;
import com.kuaike.scrm.common.service.ScrmTagService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import com.kuaike.scrm.common.service.dto.resp.TagAutoRespDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring singleton whose only non-injected state is the thread pool; all per-import state travels
 * in ImportContext, the request params and the Redis progress entry keyed by sub-task number.
 */
@Service
public class RawLeadsImportServiceImpl implements RawLeadsImportService, ImportConst {

    private static final Logger log = LoggerFactory.getLogger(RawLeadsImportServiceImpl.class);

    /**
     * Prepended to every Redis progress key built by getRedisKey.
     */
    @Value("${spring.redis.key.prefix}")
    private String prefix;

    /**
     * String.format pattern with a single %s slot that receives the sub-task number; combined with
     * prefix in getRedisKey.
     */
    @Value("${spring.redis.key.upload_task.key:'upload_task_%s'}")
    private String keyFormat;

    /**
     * Lifetime in seconds of each progress entry, reset on every updateImportProgress write; once
     * it lapses, getImportProgress builds progress from the sub-task row instead.
     */
    @Value("${spring.redis.key.upload_task.expire:3600}")
    private Long expire;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    /**
     * Cached pool: each submitted import runs on an idle or new thread, so concurrent imports are
     * not queued behind each other; threads get numbered leads-import names.
     */
    private final ExecutorService processThreadPool = Executors.newCachedThreadPool(
            new BasicThreadFactory.Builder().namingPattern("leads-import-%d").build());

    @Autowired
    private IdGen idGen;

    @Autowired
    private DeptLibMapper deptLibMapper;

    @Autowired
    private PublicLibMapper publicLibMapper;

    @Autowired
    private RawLeadsLibMapper rawLeadsLibMapper;

    @Autowired
    private LeadsLibMapper leadsLibMapper;

    @Autowired
    private LeadsTagMapper leadsTagMapper;

    @Autowired
    private CustomerLibMapper customerLibMapper;

    @Autowired
    private ProductLineMapper productLineMapper;

    @Autowired
    private ImportTaskMapper importTaskMapper;

    @Autowired
    private ImportSubTaskMapper importSubTaskMapper;

    @Autowired
    private LeadsBindingInfoMapper leadsBindingInfoMapper;

    @Autowired
    private ImportTemplateService importTemplateService;

    @Autowired
    private LeadsConfService leadsConfService;

    @Autowired
    private LeadsWhereService leadsWhereService;

    @Autowired
    private AreaService areaService;

    @Autowired
    private ScrmUserService scrmUserService;

    @Autowired
    private ScrmStageService scrmStageService;

    @Autowired
    private ScrmChannelService scrmChannelService;

    @Autowired
    private NodeService nodeService;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Autowired
    private CustomerTrendService customerTrendService;

    @Autowired
    private LeadsTransferRulesService leadsTransferRulesService;

    @Autowired
    private TransferService transferService;

    @Autowired
    private RuleMatchService ruleMatchService;

    @Autowired
    private SysConfigService sysConfigService;
    @Autowired
    private CustomerSyncService customerSyncService;

    @Resource
    private CcCustomerNumService customerNumService;

    @Autowired
    private LeadsTagService leadsTagService;

    @Autowired
    private CustomerAssociateTask customerAssociateTask;

    @Autowired
    private ScrmTagService scrmTagService;

    @Autowired
    private LeadsCommonService leadsCommonService;

    @Autowired
    private ScrmTagAutoService scrmTagAutoService;

    @Autowired
    private LeadsBusinessExtensionService leadsBusinessExtensionService;
    
    @Autowired
    private LeadsExtInfoService leadsExtInfoService;
    @Autowired
    private LeadsToEsServiceImp leadsToEsServiceImp;
    


    /**
     * Validates the request on the request thread, stores resolved ids back onto params, and
     * returns the sub-task number produced by startTask, which is the id getTaskProgress expects.
     */
    @Override
    @Transactional
    public String addTask(RawLeadsAddTaskReq params, MultipartFile multipartFile) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(user != null, "用户未登录");

        log.info("add raw leads task, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());

        Preconditions.checkArgument(params != null, "参数为空");
        Preconditions.checkArgument(multipartFile != null && multipartFile.getSize() > 0, "上传文件为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getName()), "未填写任务名");
        // The remark is optional; when present it is limited to 500 by String.length, which counts
        // UTF-16 units.
        if (params.getRemark() != null) {
            Preconditions.checkArgument(params.getRemark().length() <= 500, "备注内容太长，请限制在500字以内");
        }

        Preconditions.checkArgument(StringUtils.isNotBlank(params.getChannelId()), "数据渠道必填");
        // The request carries the channel's public number; it is replaced by the internal id on
        // params so every later step works with the id.
        ChannelDto dto = scrmChannelService.getByNum(user.getBizId(), params.getChannelId());
        Preconditions.checkArgument(dto != null, "找不到选择的数据渠道");
        params.setChannel(dto.getId());

        Preconditions.checkArgument(StringUtils.isNotBlank(params.getProductLineId()), "未设置销售线");
        // Only existence is checked here; startTask and createTask look the id up again from the
        // same number.
        Long productLineId = productLineMapper.getIdByNum(user.getBizId(), params.getProductLineId());
        Preconditions.checkArgument(productLineId != null, "搞销售线不存在或已删除");

        Preconditions.checkArgument(params.getAllocRule() != null, "未设置分配规则");
        RawLeadsAllocRule allocRule = RawLeadsAllocRule.getType(params.getAllocRule());
        Preconditions.checkArgument(allocRule != null, "无效的分配规则");

        // The sales-model check runs before the rule is looked at, so a business that fails
        // isAllowPrivate is rejected even when the rule is not PRIVATE; only after passing is the
        // flag cleared for other rules.
        if (params.getIsAllowReallocPrivate() != null && params.getIsAllowReallocPrivate() != 0) {
            Preconditions.checkArgument(isAllowPrivate(user.getBizId()),
                    "仅当销售模型为成单制，且开启了多人跟进，才允许被排重的绑定客户再次分配");
            if (allocRule != RawLeadsAllocRule.PRIVATE) {
                log.warn("前端开启了【允许被排重的客户再次分配】选项，但这个选项只支持分配到个人库，因此后台自动关闭这个选项。");
                params.setIsAllowReallocPrivate(0);
            }
        }
        // Public dedup reallocation is kept only for DEPARTMENT and PRIVATE; for any other rule
        // the flag is set to 0 and the request goes on rather than failing.
        if (params.getIsAllowReallocPublic() != null && params.getIsAllowReallocPublic() != 0) {
            if (allocRule != RawLeadsAllocRule.DEPARTMENT && allocRule != RawLeadsAllocRule.PRIVATE) {
                log.warn("前端开启了【允许公海排重】选项，但这个选项只支持分配到部门公海或者个人库，因此后台自动关闭这个选项。");
                params.setIsAllowReallocPublic(0);
            }
        }

        // Only these two rules need a target; the resolved nodeId or userIds are stored on params,
        // then persisted by createTask and, for PRIVATE, used by validateUserCapacity.
        if (allocRule.getValue() == RawLeadsAllocRule.DEPARTMENT.getValue()) {
            validAndSetNodeId(params);
        } else if (allocRule.getValue() == RawLeadsAllocRule.PRIVATE.getValue()) {
            validAndSetUserIds(params);
        }

        ImportProgress progress = startTask(params, multipartFile);
        return progress.getTaskId();
    }

    /**
     * Returns true only when the sales model is 1, multi-follow is on and the follow limit is
     * above 1; for example model 1, multiFollow 1, limit 1 logs a warning and returns false, while
     * limit 2 returns true. A missing config also returns false.
     */
    private boolean isAllowPrivate(Long bizId) {
        SalesModelConf conf = sysConfigService.getSalesModeConf(bizId);
        if (conf == null) {
            log.warn("未设置销售模式");
            return false;
        }
        if (conf.getSalesModel() == null || conf.getSalesModel() != 1) {
            return false;
        }
        if (conf.getMultiFollow() == null || conf.getMultiFollow() == 0) {
            return false;
        }
        if (conf.getMultiFollowLimit() != null && conf.getMultiFollowLimit() > 1) {
            return true;
        }

        log.warn("成单制允许多人跟进，但是跟进人员数量少于2人。bizId:{}", bizId);
        return false;
    }

    /**
     * Union of the nodes the current user manages and the user's own node with all its
     * descendants. When the user's node is already among the managed ones, its descendants are not
     * fetched and count only if the managed set already holds them.
     */
    private Set<Long> getAvailableNodeIds() {
        Set<Long> nodeIds = Sets.newHashSet();
        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
        if (CollectionUtils.isNotEmpty(manageNodeIds)) {
            nodeIds.addAll(manageNodeIds);
        }

        // Dereferences the current user without a null check, relying on addTask having already
        // rejected an anonymous caller.
        Long userNodeId = LoginUtils.getCurrentUser().getUserNodeId();
        if (userNodeId != null && !nodeIds.contains(userNodeId)) {
            Set<Long> userNodeIds = nodeService.getPosterityIds(userNodeId, LoginUtils.getCurrentUserBizId());
            nodeIds.add(userNodeId);
            nodeIds.addAll(userNodeIds);
        }

        return nodeIds;
    }

    /**
     * Maps the requested department number to its id, requires it to be among the caller's
     * available nodes, and stores it as params.nodeId for createTask.
     */
    private void validAndSetNodeId(RawLeadsAddTaskReq params) {
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getAllocNodeId()), "未设置分配部门");
        Long nodeId = nodeService.getIdByNum(LoginUtils.getCurrentUserBizId(), params.getAllocNodeId());
        Preconditions.checkArgument(nodeId != null, "该部门不存在或已删除");

        Set<Long> nodeIds = getAvailableNodeIds();
        Preconditions.checkArgument(nodeIds.contains(nodeId), "无权操作该部门");

        log.info("valid and set nodeId:{}", nodeId);
        params.setNodeId(nodeId);
    }

    /**
     * Every requested user number must resolve to a user and every resolved user must be one the
     * caller manages; the ids are collected in the order the user service returns them and stored
     * as params.userIds.
     */
    private void validAndSetUserIds(RawLeadsAddTaskReq params) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(params.getAllocUserIds()), "未设置分配用户");
        List<UserSimpleInfo> users = scrmUserService.getUserInfoByNums(params.getAllocUserIds());
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(users), "未设置有效的分配用户");

        // Comparing each requested number with the returned set catches numbers the lookup
        // dropped: requesting U1 and U9 when only U1 exists fails with the message naming U9.
        Set<String> userSet = users.stream().map(UserSimpleInfo::getNum).collect(Collectors.toSet());
        for (String u : params.getAllocUserIds()) {
            Preconditions.checkArgument(userSet.contains(u), "无效的用户ID:" + u);
        }

        // Permission is checked per resolved user, so a single unmanaged user rejects the whole
        // request with that user's name.
        Set<Long> userIds = userRoleCommonService.getManageUserIds();
        List<Long> ids = Lists.newArrayList();
        for (UserSimpleInfo u : users) {
            Preconditions.checkArgument(userIds.contains(u.getId()), "无权操作该用户:" + u.getName());
            ids.add(u.getId());
        }

        log.info("valid and set userIds:{}", ids);
        params.setUserIds(ids);
    }

    /**
     * Row index 2 must hold the column titles, matching the template headers one to one and in
     * order, and row index 1 must mark the mobile column as 必填. Any mismatch returns false instead
     * of throwing, so startTask can release the file before raising its own error.
     */
    private boolean validateHeader(Sheet sheet, List<LeadsConfBaseDto> headers) {
        log.info("validate excel headers");
        if (CollectionUtils.isEmpty(headers)) {
            log.warn("template headers is empty!");
            return false;
        }

        List<Object> nameRow = ExcelUtil.getRowDatas(sheet, 2, null);
        if (CollectionUtils.isEmpty(nameRow)) {
            log.warn("name row is empty!");
            return false;
        }

        // Extra or missing columns fail at once, for example a 12-column template against an
        // 11-column sheet, with both title lists written to the log.
        int columnSize = nameRow.size();
        int templateSize = headers.size();
        if (columnSize != templateSize) {
            List<String> template = headers.stream().map(LeadsConfBaseDto::getName).collect(Collectors.toList());
            log.warn("上传的Excel和模板的列数不一致，templateSize={}, excel columnSize={},\ntemplate:\n{},\ncolumns:\n{}",
                    templateSize, columnSize, template, nameRow);
            return false;
        }

        // When the marker row is absent its size stays 0, so the mobile check below fails whatever
        // position the mobile column has.
        int requiredRowSize = 0;
        List<Object> requiredRow = ExcelUtil.getRowDatas(sheet, 1, null);
        if (requiredRow != null) {
            requiredRowSize = requiredRow.size();
        }

        for (int i = 0; i < columnSize; i++) {
            LeadsConfBaseDto column = headers.get(i);
            String templateName = column.getName();
            // String.valueOf turns a null entry into the text null, which does not match a
            // template name, so an empty title cell fails the check.
            String columnName = String.valueOf(nameRow.get(i));
            if (!templateName.equals(columnName)) {
                return false;
            }
            // Only the column whose field name is mobile needs the 必填 marker; all other columns
            // pass on their title alone.
            if ("mobile".equals(column.getFieldName())) {
                if (i >= requiredRowSize) {
                    return false;
                }
                if (requiredRow != null) {
                    String required = String.valueOf(requiredRow.get(i));
                    if (!"必填".equals(required)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Reads rows from zero-based POI index 3 through getLastRowNum inclusive, skips blank rows,
     * and wraps each remaining row in an ImportRow that keeps its zero-based sheet index.
     */
    private List<ImportRow> scan(File file, Workbook workbook, Sheet sheet, int columnSize) {
        List<ImportRow> data = Lists.newArrayList();
        int totalRows = 0;
        // Indexes 0 to 2 are the header block checked by validateHeader, so data starts on the
        // fourth row of the sheet.
        for (int row = 3; row <= sheet.getLastRowNum(); row++) {
            List<Object> rowData = getRowData(sheet, row, columnSize);
            log.info("scan #{}:{}", row, rowData);

            if (CollectionUtils.isEmpty(rowData)) {
                log.warn("缺少数据 #{}", row);
                continue;
            }

            // Only non-blank rows count toward the 5000 limit; the 5001st such row releases the
            // temp file and workbook before throwing, because startTask does not catch this
            // exception.
            totalRows++;
            if (totalRows > 5000) {
                release(file, workbook);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "每次导入数据不得超过5000行!");
            }

            ImportRow importRow = new ImportRow();
            importRow.setIndex(row);
            importRow.setData(rowData);
            data.add(importRow);
        }
        return data;
    }

    @SuppressWarnings("AlibabaAvoidComplexCondition")
    private List<Object> getRowData(Sheet sheet, int index, int columnSize) {
        Row row = sheet.getRow(index);
        if (row == null) {
            return Collections.emptyList();
        }

        boolean isEmpty = true;
        List<Object> data = Lists.newArrayListWithCapacity(columnSize);
        for (int i = 0; i < columnSize; i++) {
            Cell cell = row.getCell(i);
            if (cell == null) {
                data.add(null);
                continue;
            }
            Object o = getCellValue(cell);
            data.add(o);
            // String.valueOf is needed because values may be Double, Date or Boolean; a cell
            // holding only spaces has already been trimmed to empty by getCellValue and counts as
            // blank.
            if (o != null && StringUtils.isNotBlank(String.valueOf(o))) {
                isEmpty = false;
            }
        }

        if (isEmpty) {
            return Collections.emptyList();
        }

        return data;
    }

    @SuppressWarnings("AlibabaSwitchStatement")
    private Object getCellValue(Cell cell) {
        CellType cellType = cell.getCellType();
        if (cellType == null) {
            return null;
        }

        switch (cellType) {
            case STRING:
            case _NONE:
                return StringUtils.trim(cell.getStringCellValue());
            case NUMERIC:
                // A numeric cell with a date format becomes a Date; any other number stays a
                // double, so a cell showing 42 comes back as 42.0.
                return DateUtil.isCellDateFormatted(cell)
                        ? DateUtil.getJavaDate(cell.getNumericCellValue()) : cell.getNumericCellValue();
            case FORMULA:
                // Formulas are not re-evaluated: the cached result is used, and a numeric result
                // stays a Double even when the cell is date-formatted; cached boolean or error
                // results give null.
                if (cell.getCachedFormulaResultType() == CellType.NUMERIC) {
                    return cell.getNumericCellValue();
                } else if (cell.getCachedFormulaResultType() == CellType.STRING) {
                    return StringUtils.trim(cell.getStringCellValue());
                }
                return null;
            case BOOLEAN:
                return cell.getBooleanCellValue();
            default:
                return null;
        }
    }

    /**
     * Does the file-side work of an import and returns the initial progress; it reads the login
     * user and rule itself rather than relying on addTask's locals. Every failure after the temp
     * file exists calls release before throwing.
     */
    private ImportProgress startTask(RawLeadsAddTaskReq params, MultipartFile multipartFile) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(user != null, "用户未登录");
        log.info("add raw leads task, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());

        RawLeadsAllocRule allocRule = RawLeadsAllocRule.getType(params.getAllocRule());
        Preconditions.checkArgument(allocRule != null, "不支持的分配方式:" + params.getAllocRule());

        Long bizId = user.getBizId();
        Long productLineId = productLineMapper.getIdByNum(bizId, params.getProductLineId());
        List<LeadsConfBaseDto> headers = importTemplateService.getHeaders(bizId, productLineId);
        // Captured once here and passed to the runner through the context, so all rows of this
        // import use the same setting.
        boolean openNameNoRepeat = sysConfigService.openNoRepeat(bizId, LeadsFieldSysEnum.NAME.getFieldName());

        // From this point each error path must call release so the temp file is deleted and any
        // opened workbook closed.
        File file = saveFile(multipartFile);
        Workbook workbook;
        try {
            workbook = WorkbookFactory.create(file);
        } catch (Exception e) {
            log.error("Excel格式不正确", e);
            release(file, null);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "Excel格式不正确");
        }
        // Only the first sheet is read; other sheets in the upload are ignored.
        Sheet sheet = ExcelUtil.getSheet(workbook, 0);
        if (!validateHeader(sheet, headers)) {
            release(file, workbook);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "模板头部信息校验失败，请下载正确模板后上传");
        }

        int columnSize = headers.size();
        // Quick reject: the sheet needs more than three physical rows, anything beyond the header
        // block; scan still decides whether any of those rows hold data.
        if (sheet.getPhysicalNumberOfRows() - 3 <= 0) {
            release(file, workbook);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上传的文件中没有任何有效数据");
        }
        List<ImportRow> data = scan(file, workbook, sheet, columnSize);
        if (data.size() <= 0) {
            release(file, workbook);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上传的文件中没有任何有效数据");
        }

        // Capacity is checked against the number of non-blank rows before any task row is written;
        // a failure releases the file and rethrows the same exception.
        if (allocRule == RawLeadsAllocRule.PRIVATE) {
            try {
                validateUserCapacity(data.size(), params);
            } catch (BusinessException e) {
                release(file, workbook);
                throw e;
            }
        }

        ImportTask task;
        // A supplied task number adds this upload as another sub-task of that existing task;
        // otherwise a new task is built from params.
        String num = params.getId();
        if (StringUtils.isNotBlank(num)) {
            task = importTaskMapper.getByNum(user.getBizId(), num);
        } else {
            task = createTask(params, user);
        }

        ImportSubTask subTask = createSubTask(task, multipartFile);
        // Upload errors are caught inside saveOriginFile, so the import continues even when no
        // copy of the file is stored.
        saveOriginFile(subTask, file);

        // The business's first stage is passed on as the context's default stage id; without one
        // nothing is submitted, the file is released and the request fails.
        StageDto stageDto = scrmStageService.getFirstStage(bizId);
        if (stageDto != null) {
            Long defaultStageId = stageDto.getId();
            // The first Redis write happens before the runner is submitted, so a poll right after
            // addTask returns finds an ONGOING entry with the row total.
            ImportProgress progress = new ImportProgress();
            progress.setTaskId(subTask.getNum());
            progress.setTotalCount(data.size());
            progress.setState(ProcessState.ONGOING.getValue());
            updateImportProgress(progress);

            ImportContext context = new ImportContext();
            context.setTaskId(task.getId());
            context.setTaskName(task.getName());
            context.setSubTaskId(subTask.getId());
            context.setUserId(user.getId());
            context.setCorpId(user.getCorpId());
            context.setBizId(user.getBizId());
            context.setProductLineId(task.getProductLineId());
            context.setDefaultStageId(defaultStageId);
            context.setTags(params.getTags());
            context.setProgress(progress);
            // The workbook, sheet and temp file pass to the runner through the context; once
            // submit is reached this method no longer releases them.
            context.setWorkbook(workbook);
            context.setSheet(sheet);
            context.setFile(file);
            context.setColumnSize(columnSize);
            context.setData(data);
            context.setHeaders(headers);
            if (openNameNoRepeat) {
                context.setOpenNameNoRepeat(Boolean.TRUE);
            } else {
                context.setOpenNameNoRepeat(Boolean.FALSE);
            }
            // The runner is built with new rather than by Spring, so its collaborators are set by
            // hand; passing this service gives it the save, progress and release methods.
            ImportTaskRunner runner = new ImportTaskRunner(params, context);
            runner.setIdGen(idGen);
            runner.setRawLeadsImportService(this);
            runner.setLeadsWhereService(leadsWhereService);
            runner.setScrmChannelService(scrmChannelService);
            runner.setScrmUserService(scrmUserService);
            runner.setAreaService(areaService);
            runner.setCustomerAssociateTask(customerAssociateTask);
            runner.setLeadsTransferRulesService(leadsTransferRulesService);
            runner.setLeadsBindingInfoMapper(leadsBindingInfoMapper);
            runner.setCurrentUserInfo(user);
            // The current user and session are read here on the request thread and handed to the
            // runner explicitly.
            runner.setSession(LoginUtils.getSession());
            processThreadPool.submit(runner);
            return progress;
        } else {
            release(file, workbook);
            log.warn("未找到商户的初始阶段！请确认商户已经正确初始化。bizId={}", bizId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未找到商户的初始阶段！请确认商户已经正确初始化。");
        }
    }

    /**
     * current comes from dealCount. After the Redis entry expires or is cleared, the fallback sets
     * dealCount equal to totalCount and leaves the success and failure counts unset.
     */
    @Override
    public RawLeadsTaskProgressResp getTaskProgress(StrIdDto params) {
        log.info("get task progress, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        ImportProgress progress = getImportProgress(params.getId());
        RawLeadsTaskProgressResp result = new RawLeadsTaskProgressResp();
        result.setState(progress.getState());
        result.setTotalCount(progress.getTotalCount());
        result.setCurrent(progress.getDealCount());
        result.setSuccessCount(progress.getSuccess());
        result.setFailedCount(progress.getFailedCount());
        result.setErrorUrl(progress.getErrorUrl());
        return result;
    }

    /**
     * Accepts either argument as null and deletes the file only if it still exists; a failed close
     * is logged and not rethrown, so callers can throw their own error right after.
     */
    public void release(File file, Workbook workbook) {
        if (file != null && file.exists() && file.delete()) {
            log.info("删除临时文件:{}", file.getAbsolutePath());
        }
        if (workbook != null) {
            try {
                log.info("关闭工作簿");
                workbook.close();
            } catch (IOException e) {
                e.printStackTrace();
                log.error("关闭工作簿失败", e);
            }
        }
    }

    /**
     * Copies the upload into a fresh temp file and returns it; any failure deletes the partial
     * file and is turned into a BusinessException with a fixed message.
     */
    private File saveFile(MultipartFile multipartFile) {
        String fileName = multipartFile.getOriginalFilename();
        File file = null;
        try {
            long time = System.currentTimeMillis();
            file = newTmpFile(fileName);
            multipartFile.transferTo(file);
            time = System.currentTimeMillis() - time;
            log.info("写文件耗时：{}ms, path:{}, exist:{}, canRead:{}", time, file.getAbsolutePath(), file.exists(), file.canRead());
            return file;
        } catch (Exception e) {
            log.error("上传文件失败 e:{}", e.getMessage());
            if (file != null && file.exists() && file.delete()) {
                log.info("删除临时文件, file:{}", file.getAbsolutePath());
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上传文件失败");
        }
    }

    /**
     * Uses a random UUID as prefix and keeps the upload's extension: leads.xlsx gives a name like
     * the UUID plus random digits plus .xlsx, and a name without an extension gets .tmp.
     */
    private File newTmpFile(final String fileName) throws IOException {
        String name = UUID.randomUUID().toString();
        String suffix = FilenameUtils.getExtension(fileName);
        if (StringUtils.isNotBlank(suffix)) {
            suffix = "." + suffix;
        } else {
            suffix = ".tmp";
        }
        return File.createTempFile(name, suffix);
    }

    /**
     * Builds the parent task with all counters at zero; the serial number is set to the same
     * generated number.
     */
    private ImportTask createTask(RawLeadsAddTaskReq params, CurrentUserInfo user) {
        Long productLineId = productLineMapper.getIdByNum(user.getBizId(), params.getProductLineId());

        ImportTask importTask = new ImportTask();
        importTask.setNum(idGen.getNum());
        importTask.setSerialNum(importTask.getNum());
        importTask.setBizId(user.getBizId());
        importTask.setCorpId(user.getCorpId());
        importTask.setTaskType(SourceType.BATCH_IMPORT.getValue());
        importTask.setName(params.getName());
        importTask.setRemark(params.getRemark());
        importTask.setProductLineId(productLineId);
        importTask.setAllocRule(params.getAllocRule());

        RawLeadsAllocRule rule = RawLeadsAllocRule.getType(params.getAllocRule());
        // Only the target of the chosen rule is stored: user ids comma-joined, so [12, 34] becomes
        // 12,34, or the department node id.
        if (RawLeadsAllocRule.PRIVATE == rule) {
            importTask.setAllocUserIds(StringUtils.join(params.getUserIds(), ","));
        } else if (RawLeadsAllocRule.DEPARTMENT == rule) {
            importTask.setAllocNodeId(params.getNodeId());
        }
        importTask.setIsAllowReallocPublic(params.getIsAllowReallocPublic());
        importTask.setIsAllowReallocPrivate(params.getIsAllowReallocPrivate());

        importTask.setTotalCount(0);
        importTask.setFailedCount(0);
        importTask.setNewLeadsCount(0);
        importTask.setPublicCount(0);
        importTask.setDeptCount(0);
        importTask.setPrivateCount(0);

        importTask.setCreateBy(user.getId());
        importTask.setCreateTime(new Date());
        importTask.setUpdateBy(user.getId());
        importTask.setUpdateTime(new Date());

        importTaskMapper.insert(importTask);
        log.info("create import task, id={}", importTask.getId());
        return importTask;
    }

    /**
     * Starts the sub-task in READY with procTime -1 and zero counters until onFinished writes the
     * real values; createBy and updateBy take the parent task's id.
     */
    private ImportSubTask createSubTask(ImportTask task, MultipartFile multipartFile) {
        ImportSubTask importSubTask = new ImportSubTask();
        importSubTask.setNum(idGen.getNum());
        importSubTask.setImportTaskId(task.getId());
        importSubTask.setBizId(task.getBizId());
        importSubTask.setCorpId(task.getCorpId());

        importSubTask.setUploadFileName(multipartFile.getOriginalFilename());
        importSubTask.setUploadFileSize(FileSize.format(multipartFile.getSize()));
        importSubTask.setProcState(ProcessState.READY.getValue());
        importSubTask.setProcTime(-1);
        importSubTask.setTotalCount(0);
        importSubTask.setFailedCount(0);
        importSubTask.setNewLeadsCount(0);
        importSubTask.setPublicCount(0);
        importSubTask.setDeptCount(0);
        importSubTask.setPrivateCount(0);

        importSubTask.setCreateBy(task.getId());
        importSubTask.setCreateTime(new Date());
        importSubTask.setUpdateBy(task.getId());
        importSubTask.setUpdateTime(new Date());

        importSubTaskMapper.insert(importSubTask);
        log.info("create import sub task, id={}, num={}", importSubTask.getId(), importSubTask.getNum());
        return importSubTask;
    }

    /**
     * Uploads the temp file under the sub-task's corp id and records its URL with a partial update
     * holding only id, URL and update time; any error is logged and swallowed.
     */
    private void saveOriginFile(ImportSubTask subTask, File file) {
        try {
            log.info("save origin file, taskId:{}, fileName:{}, exist:{}, canRead:{}",
                    subTask.getNum(), subTask.getUploadFileName(), file.exists(), file.canRead());
            String url = AliyunOssUtils.uploadFile(subTask.getCorpId(), file, file.getName());
            log.info("file upload to oss, url:{}", url);
            ImportSubTask importSubTask = new ImportSubTask();
            importSubTask.setId(subTask.getId());
            importSubTask.setUploadFileUrl(url);
            importSubTask.setUpdateTime(new Date());
            importSubTaskMapper.updateById(importSubTask);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("保存客户上传的原始文件失败", e);
        } finally {
            // In finally, so BizTableContext is cleared on both the success and the failure path.
            BizTableContext.clear();
        }
    }

    // 分配到个人库, 只验证并分配到临时库, 所以只关心临时库的容量
    private void validateUserCapacity(int count, RawLeadsAddTaskReq params) {
        // Each user must have room for the ceiling of rows per user: 10 rows over 3 users gives 10
        // / 3 = 3 plus 1 for the remainder, so every user needs at least 4 free temp slots.
        // userIds is non-empty because validAndSetUserIds ran in addTask.
        List<Long> userIds = params.getUserIds();
        int userCount = userIds.size();
        int avg = count / userCount;
        if (count % userCount != 0) {
            avg++;
        }

        Map<Long, Integer> map = getTempCapacity(LoginUtils.getCurrentUserBizId(), userIds);
        log.info("validate user capacity, dataCount={}, userCount={}, avg={}, capacity={}", count, userCount, avg, map);

        for (Long userId : userIds) {
            // A user without a transfer rule is absent from the map and counts as 0, so it always
            // fails, since avg is at least 1 whenever there is a row.
            Integer capacity = map.getOrDefault(userId, 0);
            if (capacity < avg) {
                UserSimpleInfo user = scrmUserService.getById(userId);
                // The message still goes out with an empty name when the user can no longer be
                // found.
                String name = user == null ? "" : user.getName();
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                        name + "剩余临时库库容量不足" + avg + "，请重新选择或释放库容量。");
            }
        }
    }

    /**
     * Free temp-library slots per distinct user: tempLibCapacity minus current TEMP_LIB bindings,
     * so capacity 50 with 47 bound gives 3. The result can be negative when bindings exceed
     * capacity, and users with no rule are left out of the map.
     */
    private Map<Long, Integer> getTempCapacity(Long bizId, Collection<Long> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return Collections.emptyMap();
        }

        Map<Long, Integer> result = Maps.newHashMap();
        Set<Long> distinctUserIds = Sets.newHashSet(userIds);
        Map<Long, LeadsTransferRules> userRuleMap =
                leadsTransferRulesService.getUserRuleMap(bizId, Lists.newArrayList(distinctUserIds));
        Map<Long, Integer> countMap = leadsBindingInfoMapper.getBindingCountByUserIds(bizId,
                distinctUserIds, LeadsType.TEMP_LIB.getValue());

        for (Long userId : distinctUserIds) {
            LeadsTransferRules rule = userRuleMap.get(userId);
            Integer count = countMap.getOrDefault(userId, 0);
            // 如果没有设置则默认不能领取
            if (rule != null) {
                Integer remain = rule.getTempLibCapacity() - count;
                result.put(userId, remain);
            }
        }
        return result;
    }

    private ImportProgress getImportProgress(String taskId) {
        // String.valueOf turns a missing Redis value into the text null, which is why that text is
        // checked alongside blank.
        String cache = String.valueOf(redisTemplate.opsForValue().get(getRedisKey(taskId)));
        if (StringUtils.isBlank(cache) || "null".equals(cache)) {
            // Without a cache entry the sub-task row is the source; an unknown number fails with
            // an error instead of returning empty progress.
            ImportSubTask importSubTask = importSubTaskMapper.getByNum(taskId);
            if (importSubTask == null) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上传任务不存在");
            }
            ImportProgress progress = new ImportProgress();
            progress.setTaskId(taskId);
            progress.setState(importSubTask.getProcState());
            progress.setTotalCount(importSubTask.getTotalCount());
            progress.setDealCount(importSubTask.getTotalCount());
            if (StringUtils.isNotBlank(importSubTask.getResultFileUrl())) {
                progress.setErrorUrl(importSubTask.getResultFileUrl());
            }
            return progress;
        }

        try {
            ImportProgress progress = JacksonUtil.str2Obj(cache, ImportProgress.class);
            // Reading a FINISHED entry deletes it, so the first poll after completion sees the
            // cached counts and later polls are answered from the sub-task row.
            if (progress.getState() == ProcessState.FINISHED.getValue()) {
                clearUploadResult(progress.getTaskId());
            }
            return progress;
        } catch (IOException e) {
            log.error("", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务解析异常");
        }
    }

    /**
     * Overwrites the whole JSON entry and resets its TTL to expire seconds; serialization or Redis
     * errors are printed and swallowed so progress reporting never interrupts the caller.
     */
    @Override
    public void updateImportProgress(ImportProgress progress) {
        log.info("update import progress:{}, {}/{}",
                progress.getTaskId(), progress.getDealCount(), progress.getTotalCount());

        try {
            String key = getRedisKey(progress.getTaskId());
            String value = JacksonUtil.obj2Str(progress);
            redisTemplate.opsForValue().set(key, value, Duration.ofSeconds(expire));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the final counters and cost time into the sub-task, marks it FINISHED, records the
     * result file only when an error URL exists, then passes the updated sub-task to
     * importTaskMapper.append.
     */
    @Override
    public void onFinished(ImportProgress progress) {
        log.info("update import progress:{}, {}/{}",
                progress.getTaskId(), progress.getDealCount(), progress.getTotalCount());

        ImportSubTask subTask = importSubTaskMapper.getByNum(progress.getTaskId());
        subTask.setTotalCount(progress.getTotalCount());
        subTask.setFailedCount(progress.getFailedCount());
        subTask.setNewLeadsCount(progress.getNewLeadsCount());
        subTask.setPublicCount(progress.getPublicCount());
        subTask.setDeptCount(progress.getDeptCount());
        subTask.setPrivateCount(progress.getPrivateCount());

        subTask.setProcState(ProcessState.FINISHED.getValue());
        subTask.setProcTime(progress.getCostTime());
        if (StringUtils.isNotBlank(progress.getErrorUrl())) {
            subTask.setResultFileUrl(progress.getErrorUrl());
            subTask.setResultFileName(progress.getErrorFileName());
            subTask.setResultFileSize(progress.getErrorFileSize());
        }
        subTask.setUpdateTime(new Date());
        importSubTaskMapper.updateById(subTask);
        importTaskMapper.append(subTask);
    }

    /**
     * Per-row write path in one transaction that rolls back on any exception. Order matters:
     * saveOrUpdateCustomer sets rawLeadsLib.customerId, which saveOrUpdateLeads copies into a new
     * lead and uses to reload it, and saveOrUpdateLeads sets leadsLibId, which every alloc method
     * then binds or records.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void doSaveAndAlloc(RawLeadsAddTaskReq params, ImportContext context, RawLeadsLib rawLeadsLib, WhereDto where) {
        log.info("record:{}, where:{}", rawLeadsLib, where);

        // 保存客户
        saveOrUpdateCustomer(rawLeadsLib, where, ModuleType.LEADS_IMPORT.getCode());

        // 保存线索
        LeadsLib leadsLib = saveOrUpdateLeads(rawLeadsLib, where, ModuleType.LEADS_IMPORT.getCode());

        // 保存标签
        List<String> tagIds = params.getTags();
        // Auto-created tag ids are set only when saveOrUpdateLeads inserted a new lead; params'
        // list is copied before they are added, so the request's own tag list is never extended.
        List<String> autoCreateTagIds = leadsLib.getAutoCreateTagIds();
        if (CollectionUtils.isNotEmpty(autoCreateTagIds)) {
            if (CollectionUtils.isEmpty(tagIds)) {
                tagIds = Lists.newArrayList();
            } else {
                tagIds = Lists.newArrayList(tagIds);
            }
            tagIds.addAll(autoCreateTagIds);
        }

        leadsTagService.saveTags(leadsLib.getId(), tagIds, null, CustomerFollowType.MOD_TAG.getValue());

        // Switching on a null rule would throw; startTask already rejected unknown rules. For any
        // rule outside these four cases this method inserts no raw record.
        RawLeadsAllocRule allocRule = RawLeadsAllocRule.getType(params.getAllocRule());
        switch (allocRule) {
            case PRIVATE:
                allocPrivate(rawLeadsLib, where, context.getTaskName());
                break;
            case DEPARTMENT:
                allocDepartment(rawLeadsLib, where);
                break;
            case PUBLIC:
                allocPublic(rawLeadsLib);
                break;
            case CUSTOMER_SERVICE:
                allocCustomerService(rawLeadsLib, where, context);
                // Inserted after allocCustomerService so allocById, allocType and allocTime reach
                // the row in this one insert; the search-index sync is built from that inserted
                // record.
                rawLeadsLibMapper.insert(rawLeadsLib);
                // 分配线索之后再同步es
                LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
                leadsToEsModel.setBizId(rawLeadsLib.getBizId());
                leadsToEsServiceImp.convertRawToUpdateModel(Collections.singletonList(rawLeadsLib), leadsToEsModel,
                        LeadsToEsModel.BuildModelType.INSERT);
                leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
                break;
            default:
                break;
        }
        // 保存业务插件化的信息
        try {
            leadsBusinessExtensionService.saveLeadsExtension(rawLeadsLib);
        } catch (Exception e) {
            log.error("save leads extension error: ", e);
        }

    }

    @Override
    public void validateDataLength(RawLeadsLib rawLeadsLib) {
        // Each text field is passed to checkLength with its column limit: 16 for the mobile
        // numbers, 8 for areaId, 32 for name, idNum, qq and wechat, 64 for education, graduated
        // and major, 256 for mail and extType, 512 for p1 to p20 and extValue.
        checkLength("mobile", rawLeadsLib.getMobile(), 16);
        checkLength("mobile1", rawLeadsLib.getMobile1(), 16);
        checkLength("mobile2", rawLeadsLib.getMobile2(), 16);
        checkLength("mobile3", rawLeadsLib.getMobile3(), 16);
        checkLength("mobile4", rawLeadsLib.getMobile4(), 16);
        checkLength("areaId", rawLeadsLib.getAreaId(), 8);
        checkLength("name", rawLeadsLib.getName(), 32);
        checkLength("idNum", rawLeadsLib.getIdNum(), 32);
        checkLength("qq", rawLeadsLib.getQq(), 32);
        checkLength("wechat", rawLeadsLib.getWechat(), 32);
        checkLength("mail", rawLeadsLib.getMail(), 256);
        checkLength("education", rawLeadsLib.getEducation(), 64);
        checkLength("graduated", rawLeadsLib.getGraduated(), 64);
        checkLength("major", rawLeadsLib.getMajor(), 64);
        // Gender must be 0, 1 or 2 and age non-negative when present; Preconditions throws
        // IllegalArgumentException with the given message otherwise, and null values are not
        // checked.
        if (rawLeadsLib.getGender() != null) {
            Preconditions.checkArgument(rawLeadsLib.getGender() >= 0 && rawLeadsLib.getGender() <= 2,
                    "gender must be in [0, 1, 2]");
        }
        if (rawLeadsLib.getAge() != null) {
            Preconditions.checkArgument(rawLeadsLib.getAge() >= 0, "age is negative");
        }
        checkLength("p1", rawLeadsLib.getP1(), 512);
        checkLength("p2", rawLeadsLib.getP2(), 512);
        checkLength("p3", rawLeadsLib.getP3(), 512);
        checkLength("p4", rawLeadsLib.getP4(), 512);
        checkLength("p5", rawLeadsLib.getP5(), 512);
        checkLength("p6", rawLeadsLib.getP6(), 512);
        checkLength("p7", rawLeadsLib.getP7(), 512);
        checkLength("p8", rawLeadsLib.getP8(), 512);
        checkLength("p9", rawLeadsLib.getP9(), 512);
        checkLength("p10", rawLeadsLib.getP10(), 512);
        checkLength("p11", rawLeadsLib.getP11(), 512);
        checkLength("p12", rawLeadsLib.getP12(), 512);
        checkLength("p13", rawLeadsLib.getP13(), 512);
        checkLength("p14", rawLeadsLib.getP14(), 512);
        checkLength("p15", rawLeadsLib.getP15(), 512);
        checkLength("p16", rawLeadsLib.getP16(), 512);
        checkLength("p17", rawLeadsLib.getP17(), 512);
        checkLength("p18", rawLeadsLib.getP18(), 512);
        checkLength("p19", rawLeadsLib.getP19(), 512);
        checkLength("p20", rawLeadsLib.getP20(), 512);
        checkLength("extType", rawLeadsLib.getExtType(), 256);
        checkLength("extValue", rawLeadsLib.getExtValue(), 512);
    }

    /**
     * Increments refreshCount, where null counts as 0 so the first refresh stores 1, stamps the
     * refresh time and updater, saves the lead and records a refresh trend for the channel; any
     * failure is logged and swallowed.
     */
    private void refreshLeads(Long bizId, LeadsLib leads, Long channelId) {
        log.info("refresh leads, bizId={}, id={}, channelId={}", bizId, leads, channelId);
        try {
            Integer refreshCount = leads.getRefreshCount();
            if (refreshCount == null) {
                refreshCount = 0;
            }
            leads.setRefreshCount(refreshCount + 1);
            leads.setLatestRefreshTime(new Date());
            leads.setUpdateBy(LoginUtils.getCurrentUserId());
            leads.setUpdateTime(new Date());
            leadsLibMapper.updateById(leads);

            customerTrendService.refresh(bizId, leads.getId(), channelId, "线索导入");
        } catch (Exception e) {
            log.error("线索刷新失败", e);
            e.printStackTrace();
        }
    }

    /**
     * Reuses where.customer when the row matched an existing customer and otherwise inserts one;
     * either way the customer id is stored on rawLeadsLib before returning.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public CustomerLib saveOrUpdateCustomer(RawLeadsLib rawLeadsLib, WhereDto where, String moduleType) {
        CustomerLib customer = where.getCustomer();
        if (customer == null) {
            customer = new CustomerLib();
            // id and num are excluded from the copy so the new customer gets its own generated
            // number.
            BeanUtils.copyProperties(rawLeadsLib, customer, "id", "num");
            customer.setNum(idGen.getNum());
            customer.setCreateTime(rawLeadsLib.getCreateTime());

            // Customer-center sync runs only for a non-empty mobile; the number it returns is set
            // on the customer before the insert, and the profile sync follows.
            if (StringUtils.isNotEmpty(customer.getMobile())) {
                // 同步客户
                String customerNum = customerSyncService.syncCustomer(rawLeadsLib.getBizId(), customer.getMobile(),
                        customer.getName(), moduleType, rawLeadsLib.getChannelId(), rawLeadsLib.getP6());
                customer.setCustomerNum(customerNum);
                // 同步客户画像
                customerSyncService.syncCustomerDetail(customer, rawLeadsLib.getChannelId(), rawLeadsLib.getProductLineId());
            }

            log.info("ready to insert customerLib:{}", customer);
            // After the insert the row is read back by bizId and mobile, and that stored row, with
            // its id, replaces the local object and is put into where for later steps.
            customerLibMapper.insertForUpdate(customer);
            customer = customerLibMapper.selectByMobile(rawLeadsLib.getBizId(), rawLeadsLib.getMobile());
            where.setCustomer(customer);
            log.info("save customerLib, bizId={}, id={}, customer={}", customer.getBizId(), customer.getId(), customer);
        } else {
            boolean isChanged;
            // coverFieldValue 1 overwrites the listed fields from the row through BeanCover;
            // otherwise the listed fields are filled only where the customer's value is null.
            if (rawLeadsLib.getCoverFieldValue() != null && rawLeadsLib.getCoverFieldValue() == 1) {
                log.info("before cover, customer={}", customer);
                isChanged = BeanCover.cover(rawLeadsLib, customer,
                        "name", "idNum", "gender", "areaId", "qq", "wechat", "mail",
                        "age", "education", "graduated", "major", "p1", "p2", "p3",
                        "p4", "p5", "p6", "p7", "p8", "p9", "p10",
                        "p11", "p12", "p13", "p14", "p15", "p16",
                        "p17", "p18", "p19", "p20");
                log.info("after cover, customer={}, isChanged:{}", customer, isChanged);
            } else {
                isChanged = BeanCopier.copyIfNull(rawLeadsLib, customer,
                        "mobile", "name", "idNum", "gender", "areaId", "qq",
                        "wechat", "mail", "age", "education", "graduated", "major");
                // Age and gender also treat 0 as unset: an existing gender 0 with an imported 2
                // becomes 2, while an existing 1 is kept.
                if ((customer.getAge() == null || customer.getAge() == 0)
                        && rawLeadsLib.getAge() != null && rawLeadsLib.getAge() != 0) {
                    customer.setAge(rawLeadsLib.getAge());
                    isChanged = true;
                }
                if ((customer.getGender() == null || customer.getGender() == 0)
                        && rawLeadsLib.getGender() != null && rawLeadsLib.getGender() != 0) {
                    customer.setGender(rawLeadsLib.getGender());
                    isChanged = true;
                }
            }

            // Merge mode with no secondary number: the imported mobile becomes mobile1 and the
            // customer is saved whether or not isChanged is set.
            if (rawLeadsLib.getMergeCustomer() == 1 && StringUtils.isBlank(customer.getMobile1())) {
                log.info("merge customerLib, bizId={}, id={}", customer.getBizId(), customer.getId());
                customer.setUpdateBy(rawLeadsLib.getCreateBy());
                customer.setUpdateTime(new Date());
                customer.setMobile1(rawLeadsLib.getMobile());
                if (StringUtils.isNotEmpty(customer.getMobile())) {
                    // 同步客户
                    String customerNum = customerSyncService.syncCustomer(rawLeadsLib.getBizId(), customer.getMobile(),
                            customer.getName(), moduleType, rawLeadsLib.getChannelId(), rawLeadsLib.getP6());
                    customer.setCustomerNum(customerNum);
                    // 同步客户画像
                    customerSyncService.syncCustomerDetail(customer, rawLeadsLib.getChannelId(), rawLeadsLib.getProductLineId());
                }
                customerLibMapper.updateById(customer);
            } else if (isChanged) {
                log.info("update customerLib, bizId={}, id={}", customer.getBizId(), customer.getId());

                // The update is skipped when another customer of the business already has the
                // imported name; a blank imported name skips that lookup and counts as 0. The
                // in-memory customer keeps the merged values either way.
                int i = StringUtils.isBlank(rawLeadsLib.getName()) ? 0
                        : customerLibMapper.countByNameNeqCustomerId(rawLeadsLib.getBizId(),
                        rawLeadsLib.getName(), customer.getId());
                if (i == 0) {
                    customer.setUpdateBy(rawLeadsLib.getCreateBy());
                    customer.setUpdateTime(new Date());
                    // mobile1 takes the row's mobile1 as it is, while name and areaId keep their
                    // current values when the import leaves them blank.
                    customer.setMobile1(rawLeadsLib.getMobile1());
                    customer.setName(StringUtils.isNotBlank(rawLeadsLib.getName()) ? rawLeadsLib.getName()
                            : customer.getName());
                    customer.setAreaId(StringUtils.isNotBlank(rawLeadsLib.getAreaId()) ? rawLeadsLib.getAreaId()
                            : customer.getAreaId());

                    if (StringUtils.isNotEmpty(customer.getMobile())) {
                        // 同步客户
                        String customerNum = customerSyncService.syncCustomer(rawLeadsLib.getBizId(), customer.getMobile(),
                                customer.getName(), moduleType, rawLeadsLib.getChannelId(), rawLeadsLib.getP6());
                        customer.setCustomerNum(customerNum);
                        // 同步客户画像
                        customerSyncService.syncCustomerDetail(customer, rawLeadsLib.getChannelId(), rawLeadsLib.getProductLineId());
                    }
                    customerLibMapper.updateById(customer);
                } else {
                    log.info("name in customer exist, not update bizId={}, name={}", customer.getBizId(), rawLeadsLib.getName());
                }
            } else {
                log.info("customerLib is not changed, bizId={}, id={}", customer.getBizId(), customer.getId());
            }
        }
        rawLeadsLib.setCustomerId(customer.getId());
        return customer;
    }

    /**
     * Same insert-or-merge pattern as saveOrUpdateCustomer for the lead of this customer and
     * product line. A new lead also gets auto-created tags, which are left on
     * leads.autoCreateTagIds for doSaveAndAlloc; StopWatchDto times each step and prints the
     * timings at the end.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public LeadsLib saveOrUpdateLeads(RawLeadsLib rawLeadsLib, WhereDto where, String moduleType) {
        LeadsLib leads = where.getLeads();
        StopWatchDto timer = new StopWatchDto("saveOrUpdateLeadsTimer", true, log);
        if (leads == null) {
            leads = new LeadsLib();
            // The copy brings over the customerId set by saveOrUpdateCustomer, which the reload
            // below depends on.
            BeanUtils.copyProperties(rawLeadsLib, leads, "id", "num");
            leads.setNum(idGen.getNum());
            leads.setStatus(LeadsStatus.NOT_PROCESS.getValue());
            timer.start("insertOrUpdateLeadsLib");
            log.info("ready to insert leads:{}", leads);
            leadsLibMapper.insertOrUpdate(leads);
            timer.stop();
            log.info("leads info:{}", JSON.toJSONString(leads));
            timer.start("selectByCustomerIdAndProductLineId");
            // Read back by customer and product line so the returned lead carries its stored id
            // and values; extension info is then initialized for it.
            leads = leadsLibMapper.selectByCustomerIdAndProductLineId(leads.getBizId(),
                    leads.getCustomerId(), leads.getProductLineId());
            leadsExtInfoService.initLeadsExtInfo(Lists.newArrayList(leads));
            timer.stop();
            where.setLeads(leads);

            // 自动生成标签
            List<String> autoCreateTagIds = Lists.newArrayList();
            timer.start("scrmTagAutoServiceList");
            List<TagAutoRespDto> tagAutoRespDtos = scrmTagAutoService.list(rawLeadsLib.getBizId());
            timer.stop();
            // Maps auto-tag type to its enabled flag; Collectors.toMap throws if a type appears
            // twice or a flag is null, so the list must hold each type once with a non-null flag.
            Map<Integer, Integer> typeAndIsEnableMap =
                    tagAutoRespDtos.stream().collect(Collectors.toMap(TagAutoRespDto::getType, TagAutoRespDto::getIsEnable));
            // Business-info tagging runs only when that auto-tag type is enabled with flag 1.
            if (NumberUtils.INTEGER_ONE.equals(typeAndIsEnableMap.get(TagAutoType.CUSTOMER_BUSINESS_INFO.getValue()))) {
                timer.start("collectAutoCreateTagIds");
                Map<String, String> customerFieldValMap = rawLeadsLib.getCustomFieldAndVal();
                List<LeadsConfig> leadsConfigs = leadsConfService.getAllNeedMakeTagGroupConfigs(
                        rawLeadsLib.getBizId(), rawLeadsLib.getProductLineId());
                if (CollectionUtils.isNotEmpty(leadsConfigs) && MapUtils.isNotEmpty(customerFieldValMap)) {
                    for (LeadsConfig leadsConfig : leadsConfigs) {
                        // Each configured field with a non-blank value in the row yields tags
                        // inside the group named by that config.
                        if (customerFieldValMap.containsKey(leadsConfig.getFieldName())
                                && StringUtils.isNotBlank(customerFieldValMap.get(leadsConfig.getFieldName()))) {
                            String groupName = leadsConfig.getName();
                            String tagName = customerFieldValMap.get(leadsConfig.getFieldName());
                            // 多选
                            if (leadsConfig.getType() == 5) {
                                String[] tagNames = tagName.split(",");
                                for (String tn : tagNames) {
                                    String tagId = scrmTagService.getTagIdByNames(rawLeadsLib.getBizId(), groupName, tn);
                                    autoCreateTagIds.add(tagId);
                                }
                            } else {
                                String tagId = scrmTagService.getTagIdByNames(rawLeadsLib.getBizId(), groupName, tagName);
                                autoCreateTagIds.add(tagId);
                            }
                        }
                    }
                }
                timer.stop();
            }

            // 获取渠道标签id
            try {
                timer.start("getTagIdByChannelId");
                String channelTagId =
                        leadsCommonService.getTagIdByChannelId(rawLeadsLib.getBizId(), rawLeadsLib.getChannelId());
                timer.stop();
                if (StringUtils.isNotBlank(channelTagId)) {
                    autoCreateTagIds.add(channelTagId);
                    log.info("saveOrUpdateLeads: bizId:{}, channelTagId:{}", leads.getBizId(), channelTagId);
                }
            } catch (Exception e) {
                log.error("saveOrUpdateLeads: 获取渠道标签异常", e);
            }

            log.info("saveOrUpdateLeads,autoCreateTagIds:{}", autoCreateTagIds);
            // Only a non-empty list is stored on the lead and sent to markWeworkTag.
            if (CollectionUtils.isNotEmpty(autoCreateTagIds)) {
                leads.setAutoCreateTagIds(autoCreateTagIds);
                timer.start("markWeworkTag");
                leadsTagService.markWeworkTag(rawLeadsLib.getBizId(), rawLeadsLib.getCorpId(), leads, autoCreateTagIds);
                timer.stop();
            }
        } else {
            boolean isChanged;
            if (rawLeadsLib.getCoverFieldValue() != null && rawLeadsLib.getCoverFieldValue() == 1) {
                log.info("before cover, leads={}", leads);
                isChanged = BeanCover.cover(rawLeadsLib, leads,
                        "name", "idNum", "gender", "areaId", "qq", "wechat", "mail",
                        "age", "education", "graduated", "major", "p1", "p2", "p3",
                        "p4", "p5", "p6", "p7", "p8", "p9", "p10",
                        "p11", "p12", "p13", "p14", "p15", "p16",
                        "p17", "p18", "p19", "p20");
                log.info("before cover, leads={}, isChanged:{}", leads, isChanged);
            } else {
                // Without cover, copyIfNull gets no field list here, unlike the customer path;
                // channel and market user ids below 1 and age or gender 0 are also treated as
                // unset.
                isChanged = BeanCopier.copyIfNull(rawLeadsLib, leads);
                if ((leads.getChannelId() == null || leads.getChannelId() < 1) &&
                        (rawLeadsLib.getChannelId() != null && rawLeadsLib.getChannelId() > 0)) {
                    leads.setChannelId(rawLeadsLib.getChannelId());
                    isChanged = true;
                }
                if ((leads.getMarketUserId() == null || leads.getMarketUserId() < 1) &&
                        (rawLeadsLib.getMarketUserId() != null && rawLeadsLib.getMarketUserId() > 0)) {
                    leads.setMarketUserId(rawLeadsLib.getMarketUserId());
                    isChanged = true;
                }
                if ((leads.getAge() == null || leads.getAge() == 0)
                        && rawLeadsLib.getAge() != null && rawLeadsLib.getAge() != 0) {
                    leads.setAge(rawLeadsLib.getAge());
                    isChanged = true;
                }
                if ((leads.getGender() == null || leads.getGender() == 0)
                        && rawLeadsLib.getGender() != null && rawLeadsLib.getGender() != 0) {
                    leads.setGender(rawLeadsLib.getGender());
                    isChanged = true;
                }
            }

            timer.start("updateLeadsLib");
            // Merge mode fills an empty mobile1 with the imported mobile and saves; otherwise a
            // changed lead is saved with the row's mobile1 as it is.
            if (rawLeadsLib.getMergeCustomer() == 1 && StringUtils.isBlank(leads.getMobile1())) {
                log.info("merge leadsLib, id={}", leads.getId());
                leads.setUpdateBy(rawLeadsLib.getCreateBy());
                leads.setUpdateTime(new Date());
                leads.setMobile1(rawLeadsLib.getMobile());
                leadsLibMapper.updateById(leads);
            } else if (isChanged) {
                log.info("update leadsLib, id={}", leads.getId());
                leads.setUpdateBy(rawLeadsLib.getCreateBy());
                leads.setUpdateTime(new Date());
                leads.setMobile1(rawLeadsLib.getMobile1());
                leadsLibMapper.updateById(leads);
            } else {
                log.info("leadsLib is not changed, id={}", leads.getId());
            }
            timer.stop();

            timer.start("refreshLeads");
            // 刷新线索
            refreshLeads(rawLeadsLib.getBizId(), where.getLeads(), rawLeadsLib.getChannelId());
            timer.stop();
        }

        // Runs for both new and existing leads; failures are only logged.
        try {
            timer.start("saveLeadsExtension");
            leadsBusinessExtensionService.saveLeadsExtension(leads);
            timer.stop();
        } catch (Exception e) {
            log.error("save leads extension error: ", e);
        }
        // Mobile and mobile1 are bound together through customerNumService only when both are
        // non-blank.
        if (StringUtils.isNoneBlank(leads.getMobile(), leads.getMobile1())) {
            timer.start("bindMobile1AndMobile2");
            customerNumService.bindMobile1AndMobile2(leads.getBizId(), leads.getMobile(), leads.getMobile1(), moduleType);
            timer.stop();
        }
        // The alloc methods read leadsLibId from the raw record, so it is set here before
        // doSaveAndAlloc routes the row.
        rawLeadsLib.setLeadsLibId(leads.getId());
        timer.print();
        return leads;
    }

    /**
     * Inserts the raw record with tags blanked, binds the lead into the target user's temp
     * library, tags the lead from the raw record's tag list, then updates the raw record.
     */
    private void allocPrivate(RawLeadsLib rawLeadsLib, WhereDto where, String taskName) {
        // 清空tags后插入原始数据
        rawLeadsLib.setTags("");
        rawLeadsLibMapper.insert(rawLeadsLib);
        // 绑定给业务员的临时库
        BindingReqDto binding = BindingReqDto.builder()
                .leadsIdList(Collections.singletonList(rawLeadsLib.getLeadsLibId()))
                .toBindingUserId(rawLeadsLib.getAllocToUserId())
                .fromLeadsType(LeadsType.LEADS.getValue())
                .toLeadsType(LeadsType.TEMP_LIB.getValue())
                .validateRecycle(false)
                .sourceType(SourceType.BATCH_IMPORT)
                .operatorType(OperatorType.BATCH_IMPORT)
                .taskName(taskName)
                .build();
        // fromLeadsType follows where the lookup found the lead: public library, department
        // library, or otherwise the plain leads pool.
        if (where.getWhereIs() == WhereIs.PUBLIC_LIB) {
            binding.setFromLeadsType(LeadsType.PUBLIC_LIB.getValue());
        }
        if (where.getWhereIs() == WhereIs.DEPT_LIB) {
            binding.setFromLeadsType(LeadsType.DEPT_LIB.getValue());
        }
        // The current login user is passed as operator; recycle validation is off and the source
        // and operator types mark a batch import.
        transferService.binding(binding, LoginUtils.getCurrentUser());

        // 绑定完之后根据原始数据的标签给线索打标签
        leadsTagService.save(rawLeadsLib.getBizId(), Lists.newArrayList(rawLeadsLib.getLeadsLibId()), rawLeadsLib.getTagList(), true);

        // 重置tags并更新原始数据
        rawLeadsLib.setTags("");
        rawLeadsLibMapper.updateById(rawLeadsLib);
    }

    /**
     * Same insert-then-bind pattern toward allocToDeptId; only a lead found in the public library
     * changes fromLeadsType, every other case is sent as LEADS.
     */
    private void allocDepartment(RawLeadsLib rawLeadsLib, WhereDto where) {
        // 清空tags后插入原始数据
        rawLeadsLib.setTags("");
        rawLeadsLibMapper.insert(rawLeadsLib);
        BindingToDeptLibReqDto binding = new BindingToDeptLibReqDto();
        binding.setLeadsIds(Collections.singletonList(rawLeadsLib.getLeadsLibId()));
        binding.setFromLeadsType(LeadsType.LEADS.getValue());
        binding.setToDeptId(rawLeadsLib.getAllocToDeptId());
        binding.setBizId(rawLeadsLib.getBizId());
        if (where.getWhereIs() == WhereIs.PUBLIC_LIB) {
            binding.setFromLeadsType(LeadsType.PUBLIC_LIB.getValue());
        }
        transferService.bindToDeptLib(binding, LoginUtils.getCurrentUser());
        leadsTagService.save(rawLeadsLib.getBizId(), Lists.newArrayList(rawLeadsLib.getLeadsLibId()), rawLeadsLib.getTagList(), true);
        rawLeadsLib.setTags("");
    }

    /**
     * Puts the lead into the public library by inserting a PublicLib entry that points at
     * leadsLibId with fromLibType LEADS, tags the lead, then pushes the new entry to the search
     * index.
     */
    private void allocPublic(RawLeadsLib rawLeadsLib) {
        // 清空tags后插入原始数据
        rawLeadsLib.setTags("");
        rawLeadsLibMapper.insert(rawLeadsLib);
        PublicLib publicLib = new PublicLib();
        publicLib.setNum(idGen.getNum());
        publicLib.setBizId(rawLeadsLib.getBizId());
        publicLib.setCorpId(rawLeadsLib.getCorpId());
        publicLib.setFromLibType(LeadsType.LEADS.getValue());
        publicLib.setLeadsId(rawLeadsLib.getLeadsLibId());
        publicLib.setCreateBy(rawLeadsLib.getCreateBy());
        publicLib.setCreateTime(new Date());
        publicLib.setUpdateBy(rawLeadsLib.getUpdateBy());
        publicLib.setUpdateTime(new Date());

        publicLibMapper.insert(publicLib);
        leadsTagService.save(rawLeadsLib.getBizId(), Lists.newArrayList(rawLeadsLib.getLeadsLibId()), rawLeadsLib.getTagList(), true);
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(rawLeadsLib.getBizId());
        leadsToEsServiceImp.convertPublicToUpdateModel(Collections.singletonList(publicLib), leadsToEsModel,
                LeadsToEsModel.BuildModelType.INSERT);
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);

    }

    /**
     * Decides from the shuffle rules whether the lead waits, is auto-allocated or goes to a
     * cleaning user; doSaveAndAlloc inserts the raw record afterwards with the fields set here.
     */
    private void allocCustomerService(RawLeadsLib rawLeadsLib, WhereDto where, ImportContext context) {
        rawLeadsLib.setAllocById(-1L);  // 显式把负责人设置为空，等待清洗分配负责人

        LeadsLib leadsLib = where.getLeads();
        List<String> tagIds = Collections.emptyList();
        // Matching uses an empty tag list; a null result returns at once, leaving allocById at -1
        // and skipping the tag save at the end.
        ShuffleRuleMatchResult result = ruleMatchService.matchShuffleRules(rawLeadsLib.getBizId(), leadsLib, tagIds);
        if (result == null) {
            log.warn("未找到可用的清洗规则");
            return;
        }
        Long ruleId = result.getRuleId();
        List<Long> userIds = result.getUserIds();
        // Option 0 leaves the lead unprocessed, 1 switches it to AUTO_ALLOC with allocation type
        // and time, 2 picks a cleaning user; any other value is only logged.
        switch (result.getOption()) {
            case 0:
                // 未匹配到任何符合条件的清洗策略，线索将留存在未处理的线索中。
                log.warn("未匹配到任何符合条件的清洗策略，线索将留存在未处理的线索中。mobile={}", rawLeadsLib.getMobile());
                break;
            case 1:
                // 转为自动分配到线索库
                log.info("客户 {} 转为自动分配，ruleId={}", rawLeadsLib.getMobile(), ruleId);
                leadsLib.setStatus(LeadsStatus.AUTO_ALLOC.getValue());
                leadsLibMapper.updateById(leadsLib);
                rawLeadsLib.setLeadsLibId(leadsLib.getId());
                rawLeadsLib.setAllocType(AllocType.AUTO_ALLOC.getValue());
                rawLeadsLib.setAllocTime(new Date());
                break;
            case 2:
                int allocMode = result.getAllocMode();
                log.info("客户 {} 将交给客服进行清洗, ruleId={}, allocMode={}, userIds={}",
                        rawLeadsLib.getMobile(), ruleId, allocMode, userIds);
                if (CollectionUtils.isNotEmpty(userIds)) {
                    // Strategies are cached per rule id in this import's context, so every row of
                    // the import that hits the same rule shares one instance and its state; the
                    // user list and mode come from the first such row.
                    Map<Long, IAllocStrategy<Long>> shuffleMap = context.getShuffleMap();
                    IAllocStrategy<Long> strategy = shuffleMap.get(ruleId);
                    if (strategy == null) {
                        if (allocMode == AllocMode.ROUND.getValue()) {
                            strategy = new RoundAllocStrategy<>(userIds);
                        } else {
                            strategy = new RandomAllocStrategy<>(userIds);
                        }
                        shuffleMap.put(ruleId, strategy);
                    }
                    // The strategy's next id becomes allocById, replacing the -1 set at the start.
                    Long userId = strategy.next();
                    log.info("分配客服, mobile={}, ruleId={}, userId={}", rawLeadsLib.getMobile(), ruleId, userId);
                    rawLeadsLib.setAllocById(userId);
                } else {
                    log.warn("清洗人ID为空，ruleId={}", result.getRuleId());
                }
                break;
            default:
                log.warn("未知的清洗规则, ruleId={}, option={}", result.getRuleId(), result.getOption());
        }

        // 根据原始数据的标签给线索打标签，再重置tags
        leadsTagService.save(rawLeadsLib.getBizId(), Lists.newArrayList(rawLeadsLib.getLeadsLibId()),
                rawLeadsLib.getTagList(), true);
        rawLeadsLib.setTags("");
    }

    /**
     * Deletes the progress entry; getImportProgress calls it once it has read a FINISHED state.
     */
    public void clearUploadResult(String taskId) {
        log.info("delete import progress:{}", taskId);
        redisTemplate.delete(getRedisKey(taskId));
    }

    /**
     * For example prefix crm: with keyFormat upload_task_%s and sub-task T1 gives
     * crm:upload_task_T1.
     */
    private String getRedisKey(String taskId) {
        return prefix + String.format(keyFormat, taskId);
    }


}
