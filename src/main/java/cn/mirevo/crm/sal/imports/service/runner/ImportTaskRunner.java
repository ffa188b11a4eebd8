/*
 * Imports one parsed spreadsheet of leads as a Runnable. run calls doBefore once, then doProcess
 * for each row of the context data, then doAfter, and calls release in every case. Each row goes
 * through required-field checks, duplicate checks within the sheet, type and length checks, and a
 * lookup of where the customer already sits. It then builds a RawLeadsLib record and makes a
 * save-and-allocate call. Results go into the shared ImportProgress counters and the errors list,
 * and progress is pushed to the service about once a second and again at the end. Failed rows are
 * copied with their messages into a new workbook, which is uploaded and linked from the progress.
 */
package cn.mirevo.crm.sal.imports.service.runner;

import cn.mirevo.crm.common.dto.conf.LeadsConfBaseDto;
import cn.mirevo.crm.common.dto.transfer.TransferRulesDto;
import cn.mirevo.crm.common.enums.AllocType;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.RawLeadsAllocRule;
import cn.mirevo.crm.common.enums.RawLeadsProcessSource;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.enums.WhereIs;
import cn.mirevo.crm.common.utils.AliyunOssUtils;
import cn.mirevo.crm.common.utils.FileSize;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.common.utils.MobileUtils;
import cn.mirevo.crm.dal.config.entity.LeadsTransferRules;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.conf.service.LeadsTransferRulesService;
import cn.mirevo.crm.sal.imports.dto.ImportContext;
import cn.mirevo.crm.sal.imports.dto.ImportError;
import cn.mirevo.crm.sal.imports.dto.ImportProgress;
import cn.mirevo.crm.sal.imports.dto.ImportRow;
import cn.mirevo.crm.sal.imports.dto.req.RawLeadsAddTaskReq;
import cn.mirevo.crm.sal.imports.dto.resp.WhereDto;
import cn.mirevo.crm.sal.imports.enums.ProcessState;
import cn.mirevo.crm.sal.imports.service.ImportConst;
import cn.mirevo.crm.sal.imports.service.LeadsWhereService;
import cn.mirevo.crm.sal.imports.service.RawLeadsImportService;
import cn.mirevo.crm.sal.imports.service.alloc.IAllocStrategy;
import cn.mirevo.crm.sal.imports.service.alloc.RoundAllocStrategy;
import cn.mirevo.crm.sal.imports.service.util.ImportTemplateWorkbook;
import cn.mirevo.crm.sal.task.CustomerAssociateTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.enums.GenderEnum;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.AreaDto;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.util.ObjectUtils;

/**
 * One instance handles one import run. Its caches, counters and error list live in fields and are
 * never reset.
 */
@Slf4j
public class ImportTaskRunner implements Runnable, ImportConst {
    /**
     * Collaborators are supplied only through the setters below, never by the constructor. Each
     * must be set before run, which starts using them in doBefore.
     */
    private IdGen idGen;
    private RawLeadsImportService rawLeadsImportService;
    private LeadsWhereService leadsWhereService;
    private AreaService areaService;
    private ScrmChannelService scrmChannelService;
    private ScrmUserService scrmUserService;
    private CustomerAssociateTask customerAssociateTask;
    private LeadsBindingInfoMapper leadsBindingInfoMapper;
    private LeadsTransferRulesService leadsTransferRulesService;
    /**
     * The user and session are installed into LoginUtils in doBefore and cleared in release, so
     * service calls made during row processing see this user.
     */
    private CurrentUserInfo currentUserInfo;
    private HttpSession session;
    private final RawLeadsAddTaskReq params;
    /**
     * Set only when the allocation rule is PRIVATE. newRecord calls next() on it for each row that
     * has no binding user.
     */
    private IAllocStrategy<Long> strategy;
    private final ImportContext context;
    private final ImportProgress progress;
    /**
     * Row errors in processing order. exportErrors writes them out in this same order.
     */
    private final List<ImportError> errors = Lists.newArrayList();
    private final List<LeadsConfBaseDto> headers;
    /**
     * Maps a field name to its header display name, so the over-length message can name the column
     * the user sees.
     */
    private final Map<String, String> fieldNameMap;
    private final long startTime;
    /**
     * Column positions whose cells must not be blank. doBefore fills this with the mobile column
     * and, when names must be unique, the name column.
     */
    private final List<Integer> requiredIndexes = Lists.newArrayList();
    /**
     * Stays -1 until doBefore finds a header with the matching field name.
     */
    private int mobileIndex = -1;
    private int nameIndex = -1;
    /**
     * Mobiles and names already seen in this sheet. A value is added as soon as its row reaches
     * the check, even if that row fails a later step, so any later row with the same value is
     * reported as a duplicate.
     */
    private final Set<String> mobileCache = Sets.newHashSet();
    private final Set<String> nameCache = Sets.newHashSet();
    /**
     * Keyed by column definition. optionCache holds the allowed option names. errorCache holds the
     * first error message built for a column, which is reused for every later failure in that
     * column, whatever kind it is.
     */
    private final Map<LeadsConfBaseDto, Set<String>> optionCache = new HashMap<>();
    private final Map<LeadsConfBaseDto, String> errorCache = new HashMap<>();
    /**
     * One SimpleDateFormat per pattern string, created on first use and shared by every row.
     */
    private final Map<String, SimpleDateFormat> formatter = new HashMap<>();
    /**
     * Lookup caches for this run. User and channel misses are stored as -1 and unknown mobile
     * areas as an empty string, so a failed lookup is never repeated.
     */
    private final Map<String, Long> userIdCache = new HashMap<>();
    private final Map<String, Long> channelIdCache = new HashMap<>();
    private final Map<String, String> areaNameCache = new HashMap<>();
    private final Map<String, String> phoneAreaCache = new HashMap<>();
    private FieldHolder[] fields;

    /**
     * Collectors.toMap throws IllegalStateException when two headers share a field name, so the
     * headers must have distinct field names.
     */
    public ImportTaskRunner(RawLeadsAddTaskReq params, ImportContext context) {
        this.params = params;
        this.context = context;
        this.progress = context.getProgress();
        this.headers = context.getHeaders();
        this.fieldNameMap = headers.stream().collect(Collectors.toMap(
                it -> it.getFieldName(),
                it -> it.getName()
        ));
        this.startTime = System.currentTimeMillis();
        log.info("创建导入任务, timestamp:{}, 导入任务参数:{}, 表头字段:{}", startTime, params, headers);
    }

    @Override
    public void run() {
        try {
            doBefore();
            // Nanoseconds in one second. timer sums the time spent on each row; when it reaches a
            // second, one second is taken off and progress is saved, keeping the remainder. For
            // example, rows of 0.4 s give sums of 0.4, 0.8 and 1.2, so the third row triggers a
            // save and leaves 0.2.
            long sec = 1000000000;
            long timer = 0;
            long timestamp = System.nanoTime();
            for (ImportRow row : context.getData()) {
                doProcess(row);
                timer += (System.nanoTime() - timestamp);
                timestamp = System.nanoTime();
                if (timer >= sec) {
                    timer -= sec;
                    rawLeadsImportService.updateImportProgress(progress);
                }
            }
            doAfter();
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Excel解析失败", e);
            progress.setState(ProcessState.FINISHED.getValue());
            rawLeadsImportService.updateImportProgress(progress);
        } finally {
            // Runs on success and failure alike, so the login and table context are always cleared
            // and the source workbook and file released.
            release();
        }
    }

    /**
     * Prepares per-run state before the first row: the login and business table context, the
     * reflected RawLeadsLib fields, the required and key column positions, the PRIVATE allocation
     * strategy and the area-name cache.
     */
    private void doBefore() {
        LoginUtils.setCurrentUser(currentUserInfo);
        LoginUtils.setSession(session);
        BizTableContext.putBizId(currentUserInfo.getBizId());
        // 预缓存bean字段信息
        Field[] declaredFields = RawLeadsLib.class.getDeclaredFields();
        this.fields = new FieldHolder[declaredFields.length];
        for (int i = 0; i < declaredFields.length; i++) {
            this.fields[i] = new FieldHolder(declaredFields[i]);
        }
        log.info("缓存字段: {}", declaredFields.length);
        // Only the first getColumnSize headers are scanned. If no header has field name "mobile",
        // mobileIndex stays -1 and no mobile entry is required.
        for (int i = 0; i < context.getColumnSize(); i++) {
            LeadsConfBaseDto column = headers.get(i);
            if ("mobile".equals(column.getFieldName())) {
                requiredIndexes.add(i);
            }
            // 缓存手机号下标
            if ("mobile".equals(column.getFieldName())) {
                this.mobileIndex = i;
            }
            // 开启客户名不重复开关
            if (context.isOpenNameNoRepeat()) {
                if ("name".equals(column.getFieldName())) {
                    requiredIndexes.add(i);
                }
                // 缓存客户名称下标
                if ("name".equals(column.getFieldName())) {
                    this.nameIndex = i;
                }
                log.info("缓存必填项下标: {}, 缓存姓名字段下标:{}", requiredIndexes, nameIndex);
            }
        }
        log.info("缓存必填项下标: {}, 缓存手机号字段下标:{}", requiredIndexes, mobileIndex);
        // 缓存个人库分配策略
        if (params.getAllocRule() == RawLeadsAllocRule.PRIVATE.getValue()) {
            this.strategy = new RoundAllocStrategy<>(params.getUserIds());
            log.info("初始化个人库分配策略:{}", params.getUserIds());
        }
        // The area cache must be filled before the first row, because newRecord resolves area_id
        // text through it.
        initAreaName();
    }

    /**
     * Counts the row as dealt, then as failed or succeeded. A required-field error returns before
     * process is reached. Any exception thrown from process becomes a generic read-failure error
     * for that row, so the loop goes on with the next row.
     */
    private void doProcess(ImportRow row) {
        log.debug("正在处理第 {} 行数据", row.getIndex());
        progress.setDealCount(progress.getDealCount() + 1);

        ImportError error = validateRequired(row);
        if (error != null) {
            errors.add(error);
            progress.setFailedCount(progress.getFailedCount() + 1);
            return;
        }

        try {
            error = process(row);
        } catch (Exception e) {
            log.error("处理数据失败, row:{}", row, e);
            error = new ImportError(row.getIndex(), "读取数据失败");
        }

        if (error != null) {
            errors.add(error);
            progress.setFailedCount(progress.getFailedCount() + 1);
        } else {
            progress.setSuccess(progress.getSuccess() + 1);
        }
    }

    /**
     * A cell fails when it is null or blank after String.valueOf. Every missing required column
     * goes into one message: if both mobile and name are empty, a single error names both headers.
     */
    private ImportError validateRequired(ImportRow row) {
        List<String> requiredList = Lists.newArrayList();
        List<Object> data = row.getData();
        for (int index : requiredIndexes) {
            Object o = data.get(index);
            if (o == null || StringUtils.isBlank(String.valueOf(o))) {
                requiredList.add(headers.get(index).getName());
            }
        }
        if (CollectionUtils.isNotEmpty(requiredList)) {
            String msg = String.format("字段（%s）为必填项", String.join(",", requiredList));
            log.warn("#{}: {}", row.getIndex(), msg);
            return new ImportError(row.getIndex(), msg);
        }
        return null;
    }

    /**
     * Option names are kept in their configured order, and error messages list them in that order.
     * With no details the set is empty, so every non-blank value is rejected. The result is put
     * back into the cache on each call.
     */
    private Set<String> getOptions(LeadsConfBaseDto def) {
        Set<String> options = optionCache.get(def);
        if (options == null) {
            if (CollectionUtils.isEmpty(def.getDetails())) {
                options = Collections.emptySet();
            } else {
                Set<String> tmp = new LinkedHashSet<>();
                def.getDetails().forEach(it -> tmp.add(it.getName()));
                options = tmp;
            }
        }
        optionCache.put(def, options);
        return options;
    }

    /**
     * Converts one non-null cell by its column type and puts the result into store under the field
     * name, or returns an error. Types: 0 text, 1 integer, 2 decimal, 3 date, 4 single choice, 5
     * multiple choice, 6 date-time. Unknown types are only logged, and the field is left out of
     * store.
     */
    private ImportError validateCellData(int rowNum, LeadsConfBaseDto def, Object val, Map<String, Object> store) {
        String field = def.getFieldName();
        // Gender is stored as plain text and skips the type checks; newRecord maps it later.
        if ("gender".equals(field)) {
            // 性别在生成记录时再转换
            store.put(field, getStringValue(val));
            return null;
        }
        switch (def.getType()) {
            case 0:
                store.put(field, getStringValue(val));
                break;
            // The value is parsed as a double and truncated, so "12.7" or 12.7 becomes 12. A
            // non-numeric string, including an empty one, gives the number-format error. A value
            // that is neither String nor Double is dropped.
            case 1:
                try {
                    Double value = getDoubleValue(val);
                    if (value != null) {
                        store.put(field, value.intValue());
                    }
                } catch (NumberFormatException e) {
                    String error = errorCache.computeIfAbsent(def, k -> String.format("字段（%s）的格式不正确，请输入数值。", def.getName()));
                    return new ImportError(rowNum, error);
                }
                break;
            // Stored as parsed. A value that is neither String nor Double is stored as null under
            // the field name.
            case 2:
                try {
                    Double value = getDoubleValue(val);
                    store.put(field, value);
                } catch (NumberFormatException e) {
                    String error = errorCache.computeIfAbsent(def, k -> String.format("字段（%s）的格式不正确，请输入数值。", def.getName()));
                    return new ImportError(rowNum, error);
                }
                break;
            case 3:
                return validateDate(rowNum, def, val, "yyyy-MM-dd", store);
            case 4:
                return validateSingleSelection(rowNum, def, val, store);
            case 5:
                return validateMultiSelection(rowNum, def, val, store);
            case 6:
                return validateDate(rowNum, def, val, "yyyy-MM-dd HH:mm:ss", store);
            default:
                log.warn("!!!未知的字段类!!!, def={}", def);
        }
        return null;
    }

    /**
     * Checks fields in a fixed order, with maximum lengths counted in characters, and reports only
     * the first field that is too long. For example, a 17-character mobile fails against 16.
     * Absent or non-string values are not checked.
     */
    private ImportError validateDataLength(int rowNum, Map<String, Object> store) {
        try {
            checkLength(store, 16, "mobile");
            checkLength(store, 32, "name");
            checkLength(store, 32, "id_num");
            checkLength(store, 32, "qq");
            checkLength(store, 32, "wechat");
            checkLength(store, 256, "mail");
            checkLength(store, 64, "education");
            checkLength(store, 64, "graduated");
            checkLength(store, 64, "major");
            checkLength(store, 512, "p1");
            checkLength(store, 512, "p2");
            checkLength(store, 512, "p3");
            checkLength(store, 512, "p4");
            checkLength(store, 512, "p5");
            checkLength(store, 512, "p6");
            checkLength(store, 512, "p7");
            checkLength(store, 512, "p8");
            checkLength(store, 512, "p9");
            checkLength(store, 512, "p10");
            checkLength(store, 512, "p11");
            checkLength(store, 512, "p12");
            checkLength(store, 512, "p13");
            checkLength(store, 512, "p14");
            checkLength(store, 512, "p15");
            checkLength(store, 512, "p16");
            checkLength(store, 512, "p17");
            checkLength(store, 512, "p18");
            checkLength(store, 512, "p19");
            checkLength(store, 512, "p20");
            return null;
        } catch (IllegalArgumentException e) {
            return new ImportError(rowNum, e.getMessage());
        }
    }

    /**
     * Signals an over-long value by throwing IllegalArgumentException with the header display
     * name. validateDataLength turns that into a row error; an unknown field gets an empty name.
     */
    private void checkLength(Map<String, Object> store, int length, String fieldName) {
        Object val = store.get(fieldName);
        if (val == null) {
            return;
        }
        if (!(val instanceof String)) {
            return;
        }
        String str = (String) val;
        if (StringUtils.isEmpty(str)) {
            return;
        }
        if (str.length() > length) {
            String name = this.fieldNameMap.getOrDefault(fieldName, "");
            log.warn("Data too long for field={}, value={}", fieldName, str);
            throw new IllegalArgumentException(String.format("字段%s长度超长", name));
        }
    }


    /**
     * Accepts a string in the given pattern, a Date, or a Double serial date from the sheet. It
     * stores the date re-formatted in that same pattern, so a date-time column always yields text
     * shaped like yyyy-MM-dd HH:mm:ss. Blank strings and other types store nothing.
     */
    private ImportError validateDate(int rowNum, LeadsConfBaseDto def, Object val, String format, Map<String, Object> store) {
        if (val == null) {
            return null;
        }
        try {
            SimpleDateFormat dateFormat = formatter.computeIfAbsent(format, f -> new SimpleDateFormat(f, Locale.ENGLISH));
            Date value = getDateValue(val, dateFormat);
            if (value != null) {
                store.put(def.getFieldName(), dateFormat.format(value));
            }
        } catch (ParseException e) {
            e.printStackTrace();
            String error = errorCache.computeIfAbsent(def, k -> String.format("字段（%s）的格式不正确：%s", def.getName(), format));
            return new ImportError(rowNum, error);
        }
        return null;
    }

    /**
     * The value must equal an option name exactly, including case and spaces. A blank value passes
     * and stores nothing.
     */
    private ImportError validateSingleSelection(int rowNum, LeadsConfBaseDto def, Object val, Map<String, Object> store) {
        String value = getStringValue(val);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        Set<String> options = getOptions(def);
        if (!options.contains(value)) {
            String error = errorCache.computeIfAbsent(def, k -> String.format("字段（%s）的取值应是其中之一:[%s]", def.getName(), StringUtils.join(options, ",")));
            return new ImportError(rowNum, error);
        }
        store.put(def.getFieldName(), value);
        return null;
    }

    /**
     * Splits on a plain comma with no trimming. "A,B" passes when both are options, but "A, B"
     * checks " B" and fails. The whole original string is stored, not the separate items.
     */
    private ImportError validateMultiSelection(int rowNum, LeadsConfBaseDto def, Object val, Map<String, Object> store) {
        String value = getStringValue(val);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        Set<String> options = getOptions(def);
        String[] items = value.split(",");
        for (String item : items) {
            if (!options.contains(item)) {
                String error = errorCache.computeIfAbsent(def, k -> String.format("字段（%s）的取值范围:[%s]", def.getName(), StringUtils.join(options, ",")));
                return new ImportError(rowNum, error);
            }
        }
        store.put(def.getFieldName(), value);
        return null;
    }

    /**
     * Cheap in-sheet checks run before any service lookup. The record is built before isAllowHere,
     * so value errors (area, channel, user, gender, education, capacity) are reported ahead of
     * placement errors.
     */
    private ImportError process(ImportRow row) {
        int rowNum = row.getIndex();
        // 处理手机号重复(excel中手机号重复)
        List<Object> rowData = row.getData();
        // A numeric cell such as 13800138000.0 becomes "13800138000" through getStringValue.
        String mobile = getStringValue(rowData.get(mobileIndex));
        if (mobileCache.contains(mobile)) {
            log.warn("#{}: 手机号重复:{}", rowNum, mobile);
            return new ImportError(rowNum, "手机号重复:" + mobile);
        } else {
            mobileCache.add(mobile);
        }
        boolean openNameNoRepeat = context.isOpenNameNoRepeat();
        String name = null;
        // 处理客户名重复（excel中客户名重复）
        if (openNameNoRepeat) {
            name = getStringValue(rowData.get(this.nameIndex));
            if (nameCache.contains(name)) {
                log.warn("#{}: 客户名称重复:{}", rowNum, name);
                return new ImportError(rowNum, "客户名称重复:" + name);
            } else {
                nameCache.add(name);
            }
        }
        // 手机号格式校验
        if (!MobileUtils.isPhone(mobile)) {
            log.warn("#{}: 手机号格式不正确:{}", rowNum, mobile);
            return new ImportError(rowNum, "手机号格式不正确:" + mobile);
        }

        Map<String, Object> valueMap = new LinkedHashMap<>();
        // 数据合法性校验
        for (int i = 0; i < context.getColumnSize(); i++) {
            Object val = rowData.get(i);
            if (val == null) {
                continue;
            }
            LeadsConfBaseDto head = headers.get(i);
            // 数据类型合法校验
            ImportError error = validateCellData(rowNum, head, val, valueMap);
            if (error != null) {
                log.warn("#{}: 字段类型不匹配", row.getIndex());
                return error;
            }
        }
        // 数据长度校验
        ImportError error = validateDataLength(rowNum, valueMap);
        if (error != null) {
            log.warn("#{}: 字段超长", row.getIndex());
            return error;
        }

        // 数据是否重复
        WhereDto where = leadsWhereService.whereIs(context.getBizId(), mobile, context.getProductLineId());
        log.info("使用联系电话:{}查询到客户:{},where:{}", mobile, where.getCustomer(), where.getWhereIs());
        // 根据name进一步排重
        if (where.getCustomer() == null && openNameNoRepeat) {
            where = leadsWhereService.whereIsName(context.getBizId(), name, context.getProductLineId());
            log.info("使用客户名称:{}查询到客户:{},where:{}", name, where.getCustomer(), where.getWhereIs());
        }


        // 默认绑定人
        Object value = valueMap.get("binding_user_identifier");
        Long bindingUserId = null;
        if (value != null && StringUtils.isNotBlank(value.toString())) {
            String str = value.toString();
            bindingUserId = scrmUserService.getIdByIdentifier(context.getBizId(), str);
            if (bindingUserId == null) {
                return new ImportError(rowNum, "绑定人不存在或已删除，请检查用户唯一标识是否正确:" + str);
            }
        }
        log.info("mobile:{} 绑定人:{}", mobile, bindingUserId);
        // Under PRIVATE allocation with existing bindings, the row is rejected if any target user,
        // or the binding user, already holds the customer. Each such user adds one line, so two
        // matches give a two-line message. Other rules skip this check.
        if (params.getAllocRule() == RawLeadsAllocRule.PRIVATE.getValue() && CollectionUtils.isNotEmpty(where.getBindings())) {
            // 检查分配人是否已绑定该客户
            List<LeadsBindingInfo> bindingInfos = where.getBindings();
            Map<Long, Integer> bindingMap = Maps.newHashMap();
            for (LeadsBindingInfo bindingInfo : bindingInfos) {
                bindingMap.put(bindingInfo.getBindingUserId(), bindingInfo.getCustomerType());
            }
            List<Long> userIds = Lists.newArrayList(params.getUserIds());
            if (null != bindingUserId) {
                userIds.add(bindingUserId);
            }
            StringBuilder bindInfo = new StringBuilder();
            for (Long userId : userIds) {
                if (bindingMap.containsKey(userId)) {
                    UserSimpleInfo user = scrmUserService.getById(userId);
                    String userName = user != null ? user.getName() : "";
                    Integer customerType = bindingMap.get(userId);
                    String libName = LeadsType.getType(customerType).getDesc();
                    log.warn("客户已经被{}绑定. bizId={}, mobile={}, userId={}", userName, context.getBizId(), mobile, userId);
                    bindInfo.append("该客户已经被").append(userName).append("绑定到").append(libName).append("\n");
                }
            }
            if (StringUtils.isNotBlank(bindInfo.toString())) {
                return new ImportError(rowNum, bindInfo.toString());
            }
        }
        // 构建线索记录
        RawLeadsLib rawLeadsLib;
        try {
            rawLeadsLib = newRecord(mobile, valueMap, bindingUserId);
        } catch (IllegalArgumentException e) {
            return new ImportError(rowNum, e.getMessage());
        }

        // Placement check against the customer's current library. It may raise the public, private
        // or new-leads counters.
        error = isAllowHere(rowNum, where);
        if (error != null) {
            log.warn("#{}: 手机号排重:{}, where:{}, error:{}", row.getIndex(), mobile, where, error.getMessage());
            return error;
        }
        log.info("#{}: 保存记录:{}", row.getIndex(), row.getData());
        // 立即分配
        try {
            rawLeadsImportService.doSaveAndAlloc(params, context, rawLeadsLib, where);
            customerAssociateTask.submitCustomerAssociateTask(rawLeadsLib.getBizId(), rawLeadsLib.getCustomerId());
        } catch (IllegalArgumentException | BusinessException e) {
            log.error("线索分配失败", e);
            return new ImportError(rowNum, "线索分配失败:" + e.getMessage());
        } catch (Exception e) {
            log.error("线索分配失败", e);
            return new ImportError(rowNum, "线索分配失败:" + StringUtils.abbreviate(e.getMessage(), 100));
        }

        return null;
    }

    /**
     * Decides by where the customer currently is. The shuffle, abandon and department libraries
     * always reject. Public and private reject unless the matching reallocation flag equals 1, in
     * which case the matching counter is raised. New leads raise the new-leads counter, and any
     * other place passes without counting.
     */
    private ImportError isAllowHere(int rowNum, WhereDto where) {
        boolean allowPublic = Objects.equals(1, params.getIsAllowReallocPublic());
        boolean allowPrivate = Objects.equals(1, params.getIsAllowReallocPrivate());

        WhereIs whereIs = where.getWhereIs();
        switch (whereIs) {
            case SHUFFLE_LIB:
                return new ImportError(rowNum, "该客户已经在待分配库");
            case ABANDON_LIB:
                return new ImportError(rowNum, "该客户已经被丢进了废弃库");
            case PUBLIC_LIB:
                if (allowPublic) {
                    progress.setPublicCount(progress.getPublicCount() + 1);
                } else {
                    return new ImportError(rowNum, "该客户已经在公海");
                }
                break;
            // The message names the operator only when both the department record and its user are
            // found.
            case DEPT_LIB:
                DeptLib deptLib = where.getDeptLib();
                String msg = "该客户已经被绑定到部门库";
                if (deptLib != null) {
                    UserSimpleInfo userInfo = scrmUserService.getById(deptLib.getOperatorId());
                    if (userInfo != null) {
                        msg = "该客户已经被" + userInfo.getName() + "绑定到部门库";
                    }
                }
                return new ImportError(rowNum, msg);
            case PRIVATE_LIB:
                if (allowPrivate) {
                    progress.setPrivateCount(progress.getPrivateCount() + 1);
                } else {
                    // Lists each binding holder, and falls back to the generic text when none of
                    // them resolves to a user.
                    List<LeadsBindingInfo> bindingList = where.getBindings();
                    String bindingStr = getBindingStr(bindingList);
                    String message = "该客户已被绑定到个人库";
                    if (StringUtils.isNotBlank(bindingStr)) {
                        message = bindingStr;
                    }
                    return new ImportError(rowNum, message);

                }
                break;
            case NEW_LEADS:
                progress.setNewLeadsCount(progress.getNewLeadsCount() + 1);
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * One line per binding whose user exists; bindings with unknown users are skipped. Returns an
     * empty string for a null or empty list.
     */
    private String getBindingStr(List<LeadsBindingInfo> bindingList) {
        StringBuilder bindInfo = new StringBuilder();
        if (CollectionUtils.isNotEmpty(bindingList)) {
            for (LeadsBindingInfo info : bindingList) {
                Long bindUserId = info.getBindingUserId();
                UserSimpleInfo userInfo = scrmUserService.getById(bindUserId);
                if (userInfo != null) {
                    bindInfo.append("该客户已经被").append(userInfo.getName())
                            .append("绑定到").append(LeadsType.getType(info.getCustomerType()).getDesc())
                            .append("\n");
                }
            }
        }
        return bindInfo.toString();
    }

    /**
     * Builds a name-to-area-id map so province and city text from the sheet matches with or
     * without its suffix.
     */
    private void initAreaName() {
        Map<String, String> cache = Maps.newHashMap();
        Map<String, AreaDto> areaDtoMap = areaService.getAll();
        Collection<AreaDto> areas = areaDtoMap.values();
        // 自治区及特别行政区的简称
        Map<String, String> pmap = Maps.newHashMap();
        pmap.put("内蒙古自治区", "内蒙古");
        pmap.put("广西壮族自治区", "广西");
        pmap.put("西藏自治区", "西藏");
        pmap.put("宁夏回族自治区", "宁夏");
        pmap.put("新疆维吾尔自治区", "新疆");
        pmap.put("香港特别行政区", "香港");
        pmap.put("澳门特别行政区", "澳门");

        // Level-1 areas are stored under their full name and a short form. A trailing 省 is
        // removed, so 广东省 is also stored as 广东; the regions listed in pmap get their short name
        // instead.
        areas.stream()
                .filter(it -> it.getLevel() == 1)
                .forEach(it -> {
                    String name = it.getName();
                    cache.put(name, it.getId());
                    if (name.endsWith("省")) {
                        name = name.substring(0, name.length() - 1);
                        cache.put(name, it.getId());
                    } else if (pmap.containsKey(name)) {
                        cache.put(pmap.get(name), it.getId());
                    }
                });

        // Deeper levels, except entries literally named 市辖区, are stored under their full name and,
        // for names ending in 市, without that suffix, so 广州市 is also stored as 广州. These run after
        // level 1, so a lower-level name equal to a province key replaces the province id.
        areas.stream()
                .filter(it -> it.getLevel() > 1)
                .filter(it -> !"市辖区".equals(it.getName()))
                .forEach(it -> {
                    String name = it.getName();
                    cache.put(name, it.getId());
                    if (name.endsWith("市")) {
                        name = name.substring(0, name.length() - 1);
                        cache.put(name, it.getId());
                    }
                });

        // These four names, with and without 市, are written last, so they override any id the
        // loops above stored for those keys.
        cache.put("北京市", "110100");
        cache.put("北京", "110100");
        cache.put("天津市", "120100");
        cache.put("天津", "120100");
        cache.put("上海市", "310100");
        cache.put("上海", "310100");
        cache.put("重庆市", "500100");
        cache.put("重庆", "500100");

        this.areaNameCache.putAll(cache);
    }

    private String getAreaIdByName(String name) {
        return areaNameCache.get(name);
    }

    /**
     * Resolves the area through the mobile's segment and caches the result per segment. Any result
     * that is not exactly six characters, including null, becomes "" and is cached, so the record
     * gets an empty area id.
     */
    private String getAreaIdByMobile(String mobile) {
        String segment = areaService.getMobileSegment(mobile);
        String areaId = phoneAreaCache.get(segment);
        if (areaId != null) {
            return areaId;
        }
        areaId = areaService.getIdByMobile(segment);
        if (areaId == null) {
            areaId = "";
        }
        if (areaId.length() != 6) {
            log.info("unknown area, mobile:{}, areaId:{}", mobile, areaId);
            areaId = "";
        }
        phoneAreaCache.put(segment, areaId);
        return areaId;
    }

    /**
     * Returns -1 for an unknown channel or one whose isEnabled is null or 0, and caches the result
     * per name. newRecord rejects any id below 1.
     */
    private Long getChannelIdByName(String name) {
        Long channelId = channelIdCache.get(name);
        if (channelId != null) {
            return channelId;
        }
        ChannelDto channelDto = scrmChannelService.getByName(context.getBizId(), name);
        if (channelDto == null) {
            channelId = -1L;
        } else if (channelDto.getIsEnabled() == null || channelDto.getIsEnabled() == 0) {
            log.warn("数据渠道已经被禁用:{}", channelDto);
            channelId = -1L;
        } else {
            channelId = channelDto.getId();
        }
        channelIdCache.put(name, channelId);
        return channelId;
    }

    /**
     * Returns -1 for an unknown identifier and caches it, so repeated bad identifiers cost one
     * lookup.
     */
    private Long getUserIdByIdentifier(String identifier) {
        Long userId = userIdCache.get(identifier);
        if (userId != null) {
            return userId;
        }
        userId = scrmUserService.getIdByIdentifier(context.getBizId(), identifier);
        if (userId == null) {
            userId = -1L;
        }
        userIdCache.put(identifier, userId);
        return userId;
    }

    /**
     * Starts from defaults: the area from the mobile, the channel from the request, and a market
     * user of -1. It then looks up valueMap by each holder's column name. Special columns override
     * the defaults or throw IllegalArgumentException; the rest are set directly when present.
     */
    private RawLeadsLib newRecord(String mobile, Map<String, Object> valueMap, Long bindingUserId) throws IllegalArgumentException {
        Date now = new Date();
        RawLeadsLib rawLeadsLib = new RawLeadsLib();
        String areaId = getAreaIdByMobile(mobile);
        rawLeadsLib.setAreaId(areaId);
        rawLeadsLib.setChannelId(params.getChannel());
        rawLeadsLib.setMarketUserId(-1L);

        for (FieldHolder field : fields) {
            Object value = valueMap.get(field.columnName());
            // area_id text must match a key of the area cache. A blank value keeps the area
            // derived from the mobile.
            if ("area_id".equals(field.columnName())) {
                if (value != null && StringUtils.isNotBlank(value.toString())) {
                    String str = value.toString();
                    areaId = getAreaIdByName(str);
                    if (StringUtils.isBlank(areaId)) {
                        throw new IllegalArgumentException("无法识别的城市名:" + value);
                    }
                    rawLeadsLib.setAreaId(areaId);
                }
            } else if ("channel_id".equals(field.columnName())) {
                if (value != null && StringUtils.isNotBlank(value.toString())) {
                    String str = value.toString();
                    Long channelId = getChannelIdByName(str);
                    if (channelId == null || channelId < 1) {
                        throw new IllegalArgumentException("数据渠道不存在或已删除:" + str);
                    }
                    rawLeadsLib.setChannelId(channelId);
                } else {
                    rawLeadsLib.setChannelId(params.getChannel());
                }
            } else if ("market_user_id".equals(field.columnName())) {
                if (value != null && StringUtils.isNotBlank(value.toString())) {
                    String str = value.toString();
                    Long userId = getUserIdByIdentifier(str);
                    if (userId == null || userId < 1) {
                        throw new IllegalArgumentException("推广人不存在或已删除，请检查用户唯一标识是否正确:" + str);
                    }
                    rawLeadsLib.setMarketUserId(userId);
                }
            } else if ("gender".equals(field.columnName())) {
                if (value != null && StringUtils.isNotBlank(value.toString())) {
                    String str = value.toString();
                    // Only 男 or 女 are accepted, mapped to M and F.
                    if ("男".equals(str)) {
                        rawLeadsLib.setGender(GenderEnum.M.getValue());
                    } else if ("女".equals(str)) {
                        rawLeadsLib.setGender(GenderEnum.F.getValue());
                    } else {
                        throw new IllegalArgumentException("请输入有效的性别:男、女");
                    }
                }
            } else if ("education".equals(field.columnName())) {
                if (value != null && StringUtils.isNotBlank(value.toString())) {
                    String str = value.toString();
                    // The education value must be one of EDUCATION from ImportConst.
                    if (!EDUCATION.contains(str)) {
                        throw new IllegalArgumentException("请输入有效的学历:" + EDUCATION);
                    }
                    rawLeadsLib.setEducation(str);
                }
            } else if (value != null) {
                field.safeSetFieldValue(rawLeadsLib, value);
            }
        }

        // Takes one number from idGen for each record built, even when a later check rejects the
        // row.
        rawLeadsLib.setNum(this.idGen.getNum());
        rawLeadsLib.setBizId(context.getBizId());
        rawLeadsLib.setCorpId(context.getCorpId());
        rawLeadsLib.setProductLineId(context.getProductLineId());
        rawLeadsLib.setStageId(context.getDefaultStageId());
        rawLeadsLib.setSourceType(SourceType.BATCH_IMPORT.getValue());
        rawLeadsLib.setImportTaskId(context.getTaskId());
        rawLeadsLib.setImportSubTaskId(context.getSubTaskId());
        rawLeadsLib.setImportUserId(context.getUserId());
        rawLeadsLib.setProcessSource(RawLeadsProcessSource.IMPORT.getType());
        // Tags are joined with commas, or set to an empty string when there are none.
        rawLeadsLib.setTags(CollectionUtils.isNotEmpty(context.getTags()) ? context.getTags().stream().collect(Collectors.joining(",")) : "");
        rawLeadsLib.setTagList(context.getTags());

        // Allocation fields are set by rule; an unmatched rule sets none of them.
        RawLeadsAllocRule allocRule = RawLeadsAllocRule.getType(params.getAllocRule());
        switch (allocRule) {
            case CUSTOMER_SERVICE:
                // 分配到客服
                rawLeadsLib.setAllocType(AllocType.CUSTOMER_SERVICE.getValue());
                break;
            case PRIVATE:
                // 分配到个人库
                rawLeadsLib.setAllocType(AllocType.PRIVATE.getValue());
                rawLeadsLib.setAllocById(context.getUserId());
                // Without a binding user, the target comes from the strategy. With one, the
                // binding user becomes the target after checking that its temp-library capacity
                // has room for one more lead; a failed check throws IllegalArgumentException.
                if (bindingUserId == null) {
                    rawLeadsLib.setAllocToUserId(this.strategy.next());
                } else {
                    // 这里校验绑定人和临时库的数量
                    Map<Long, TransferRulesDto> userIdBindingInfoMap = getTransferRules(context.getBizId(), Lists.newArrayList(bindingUserId), LeadsType.TEMP_LIB.getValue());
                    TransferRulesDto transferRulesDto = userIdBindingInfoMap.get(bindingUserId);
                    // 判断库容量是否够用
                    validateCapacity(context.getBizId(), transferRulesDto, bindingUserId, LeadsType.TEMP_LIB.getValue(), 1);
                    rawLeadsLib.setAllocToUserId(bindingUserId);
                }
                rawLeadsLib.setAllocTime(now);
                break;
            case DEPARTMENT:
                // 分配到部门
                rawLeadsLib.setAllocType(AllocType.DEPARTMENT.getValue());
                rawLeadsLib.setAllocById(context.getUserId());
                rawLeadsLib.setAllocToDeptId(params.getNodeId());
                rawLeadsLib.setAllocTime(now);
                break;
            case PUBLIC:
                // 公海
                rawLeadsLib.setAllocType(AllocType.PUBLIC.getValue());
                rawLeadsLib.setAllocById(context.getUserId());
                rawLeadsLib.setAllocTime(now);
                break;
            default:
        }

        rawLeadsLib.setCreateBy(context.getUserId());
        rawLeadsLib.setCreateTime(now);
        rawLeadsLib.setUpdateBy(context.getUserId());
        rawLeadsLib.setUpdateTime(now);

        return rawLeadsLib;
    }

    /**
     * Builds one DTO per user returned by the rules service, copying the columns for the requested
     * library type. Only TEMP_LIB sets bindingUserId, CONTRACT_LIB sets no capacity, and any other
     * type gives an empty DTO. Users with no rules are absent from the result.
     */
    private Map<Long, TransferRulesDto> getTransferRules(Long bizId, List<Long> bindingUserIds, Integer leadsType) {
        Map<Long, TransferRulesDto> result = Maps.newHashMap();

        Map<Long, LeadsTransferRules> userIdLeadsTransferRulesMap = leadsTransferRulesService.getUserRuleMap(bizId, bindingUserIds);

        userIdLeadsTransferRulesMap.forEach((userId, leadsTransferRules) -> {
            TransferRulesDto transferRulesDto = new TransferRulesDto();
            if (Objects.equals(leadsType, LeadsType.TEMP_LIB.getValue())) {
                transferRulesDto = TransferRulesDto.builder().bindingUserId(userId).leadsType(leadsType)
                        .capacity(leadsTransferRules.getTempLibCapacity())
                        .followPeriod(leadsTransferRules.getTempLibFollowPeriod())
                        .followStagePeriod(leadsTransferRules.getTempLibStagePeriod())
                        .contractPeriod(leadsTransferRules.getTempLibContractPeriod())
                        .recycleHandleType(leadsTransferRules.getRecycleHandleType()).build();
            }
            if (Objects.equals(leadsType, LeadsType.PRIVATE_LIB.getValue())) {
                transferRulesDto = TransferRulesDto.builder().leadsType(leadsType)
                        .capacity(leadsTransferRules.getPrivateLibCapacity())
                        .followPeriod(leadsTransferRules.getPrivateLibFollowPeriod())
                        .followStagePeriod(leadsTransferRules.getPrivateLibStagePeriod())
                        .contractPeriod(leadsTransferRules.getPrivateLibContractPeriod())
                        .recycleHandleType(leadsTransferRules.getRecycleHandleType()).build();
            }
            if (Objects.equals(leadsType, LeadsType.CONTRACT_LIB.getValue())) {
                transferRulesDto = TransferRulesDto.builder().leadsType(leadsType)
                        .followPeriod(leadsTransferRules.getContractLibFollowPeriod())
                        .followStagePeriod(leadsTransferRules.getContractLibStagePeriod())
                        .contractPeriod(leadsTransferRules.getContractLibContractPeriod())
                        .recycleHandleType(leadsTransferRules.getRecycleHandleType()).build();
            }
            result.put(userId, transferRulesDto);
        });
        return result;
    }

    /**
     * Remaining capacity is capacity minus the current count, floored at 0, and must be at least
     * bindingLeadsSize. With capacity 100 and 98 bound, 2 remain and one lead passes; with 100 or
     * more bound, 0 remain and it fails. Preconditions throws IllegalArgumentException naming the
     * user, library type and remaining count.
     */
    private void validateCapacity(Long bizId, TransferRulesDto transferRulesDto, Long userId, Integer leadsType, Integer bindingLeadsSize) {
        if (Objects.nonNull(transferRulesDto)) {
            Map<Long, Integer> userIdBindingCountMap = leadsBindingInfoMapper.getBindingCountByUserIds(bizId, Lists.newArrayList(userId), leadsType);
            Integer bindingCount = userIdBindingCountMap.getOrDefault(userId, 0);
            int remainCapacity = transferRulesDto.getCapacity() - bindingCount;
            if (remainCapacity < 0) {
                remainCapacity = 0;
            }
            UserSimpleInfo userSimpleInfo = scrmUserService.getById(userId);
            String username = ObjectUtils.isEmpty(userSimpleInfo) ? "" : userSimpleInfo.getName();
            Preconditions.checkArgument(remainCapacity >= bindingLeadsSize,
                    String.format("抱歉，%s当前%s剩余库容量%d个，库容不足", username, LeadsType.getType(leadsType).getDesc(), remainCapacity));
        }

    }

    /**
     * The error file is uploaded before the state becomes FINISHED, so its link is part of the
     * final progress update. Cost time is in milliseconds, cast to int.
     */
    private void doAfter() {
        if (CollectionUtils.isNotEmpty(errors)) {
            uploadErrorMessage();
        }
        progress.setState(ProcessState.FINISHED.getValue());
        progress.setCostTime((int) (System.currentTimeMillis() - startTime));
        rawLeadsImportService.updateImportProgress(progress);
        rawLeadsImportService.onFinished(progress);
    }

    /**
     * Clears the login and table context, closes the source workbook and deletes the source file.
     * A failed delete is only logged.
     */
    private void release() {
        log.info("release");
        LoginUtils.clear();
        BizTableContext.clear();
        Workbook workbook = context.getWorkbook();
        if (workbook != null) {
            try {
                workbook.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File file = context.getFile();
        if (file != null && file.exists()) {
            if (!file.delete()) {
                log.warn("Delete file failed:{}", file.getName());
            }
        }
    }

    /**
     * Writes the error workbook to a temp file and uploads it under the corp id. It records the
     * URL, a display name (prefix plus .xlsx, without the random part createTempFile adds) and the
     * formatted size. Any failure is only logged and leaves those fields unset, so doAfter still
     * finishes; the temp file is deleted in finally.
     */
    private void uploadErrorMessage() {
        log.info("正在上传错误信息:{}", errors);
        Workbook workbook = exportErrors();
        FileOutputStream os = null;
        File file = null;
        try {
            String prefix = "线索导入失败记录_" + progress.getTaskId();
            file = File.createTempFile(prefix, ".xlsx");
            os = new FileOutputStream(file);
            workbook.write(os);
            String url = AliyunOssUtils.uploadFile(context.getCorpId(), file, file.getName());

            progress.setErrorUrl(url);
            progress.setErrorFileName(prefix + ".xlsx");
            progress.setErrorFileSize(FileSize.format(file.length()));
        } catch (Exception e) {
            e.printStackTrace();
            log.error("上传excel错误信息文件失败", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    log.error("关闭文件失败", e);
                }
            }
            if (file != null && file.exists()) {
                if (!file.delete()) {
                    log.warn("Delete file failed:{}", file.getName());
                }
            }
        }
    }

    /**
     * Builds a fresh template from the headers, with second argument 1 when names must be unique.
     * For each error it copies the source sheet row at error.getIndex(), so ImportRow indexes must
     * be sheet row numbers. Rows are written from index 3 on, with the message in red 12-point
     * text in the column after the last data column.
     */
    private Workbook exportErrors() {
        XSSFWorkbook workbook = ImportTemplateWorkbook.createWorkbook(headers, context.isOpenNameNoRepeat() ? 1 : 0);
        XSSFSheet dstSheet = workbook.getSheetAt(0);
        Font font = workbook.createFont();
        font.setFontName("黑体");
        font.setFontHeightInPoints((short) 12);
        font.setColor(IndexedColors.RED.getIndex());
        CellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(IndexedColors.WHITE.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setFont(font);

        // Shared across all rows, so each distinct source style is cloned only once.
        Map<Integer, CellStyle> styleMap = new HashMap<>();
        int row = 3;
        Sheet sheet = context.getSheet();
        for (ImportError error : errors) {
            Row srcRow = sheet.getRow(error.getIndex());
            Row dstRow = dstSheet.createRow(row++);
            dstRow.setHeight(srcRow.getHeight());
            for (int col = 0; col < context.getColumnSize(); col++) {
                Cell srcCell = srcRow.getCell(col);
                if (srcCell != null) {
                    Cell dstCell = dstRow.createCell(col);
                    copyCell(srcCell, dstCell, styleMap);
                }
            }
            Cell cell = dstRow.createCell(context.getColumnSize(), CellType.STRING);
            cell.setCellValue(error.getMessage());
            cell.setCellStyle(style);
        }
        return workbook;
    }


    /**
     * Styles are cloned into the destination workbook, keyed by the source style's hashCode, so a
     * style used by many cells creates one new style. Values are copied by type: _NONE is read as
     * a string, a formula copies its text rather than its cached result, and blank or error cells
     * get no value.
     */
    public static void copyCell(Cell srcCell, Cell dstCell, Map<Integer, CellStyle> styleMap) {
        if (styleMap != null) {
            int styleHashCode = srcCell.getCellStyle().hashCode();
            CellStyle newCellStyle = styleMap.get(styleHashCode);
            if (newCellStyle == null) {
                newCellStyle = dstCell.getSheet().getWorkbook().createCellStyle();
                newCellStyle.cloneStyleFrom(srcCell.getCellStyle());
                styleMap.put(styleHashCode, newCellStyle);
            }
            dstCell.setCellStyle(newCellStyle);
        }

        switch (srcCell.getCellType()) {
            case STRING:
            case _NONE:
                dstCell.setCellValue(srcCell.getStringCellValue());
                break;
            case NUMERIC:
                dstCell.setCellValue(srcCell.getNumericCellValue());
                break;
            case BOOLEAN:
                dstCell.setCellValue(srcCell.getBooleanCellValue());
                break;
            case FORMULA:
                dstCell.setCellFormula(srcCell.getCellFormula());
                break;
            default:
                break;
        }
    }

    /**
     * An empty string becomes null. A Double is formatted with no decimals, rounding half up, so
     * 12.5 gives "13". Any other object goes through String.valueOf, so null gives "null".
     */
    protected String getStringValue(Object o) {
        if (o instanceof String) {
            String s = (String) o;
            if (StringUtils.isEmpty(s)) {
                return null;
            }
            return s;
        }
        if (o instanceof Double) {
            return String.format("%.0f", (double) o);
        }
        return String.valueOf(o);
    }

    /**
     * Strings are parsed and throw NumberFormatException when not numeric; Doubles are returned as
     * they are; anything else gives null.
     */
    protected Double getDoubleValue(Object o) throws NumberFormatException {
        if (o instanceof String) {
            return Double.parseDouble((String) o);
        }
        if (o instanceof Double) {
            return (double) o;
        }
        return null;
    }

    /**
     * A Double is read as a spreadsheet serial date through POI's DateUtil. A blank string or any
     * other type gives null.
     */
    protected Date getDateValue(Object o, SimpleDateFormat formatter) throws ParseException {
        if (o instanceof String) {
            String str = (String) o;
            if (StringUtils.isBlank(str)) {
                return null;
            }
            return formatter.parse(str);
        }
        if (o instanceof Date) {
            return (Date) o;
        }
        if (o instanceof Double) {
            return DateUtil.getJavaDate(((Double) o).doubleValue());
        }
        return null;
    }

    /**
     * Plain setters. All of them must be called before run, because doBefore and the row steps use
     * every collaborator.
     */
    public void setIdGen(IdGen idGen) {
        this.idGen = idGen;
    }

    public void setRawLeadsImportService(RawLeadsImportService rawLeadsImportService) {
        this.rawLeadsImportService = rawLeadsImportService;
    }

    public void setLeadsWhereService(LeadsWhereService leadsWhereService) {
        this.leadsWhereService = leadsWhereService;
    }

    public void setAreaService(AreaService areaService) {
        this.areaService = areaService;
    }

    public void setScrmChannelService(ScrmChannelService scrmChannelService) {
        this.scrmChannelService = scrmChannelService;
    }

    public void setScrmUserService(ScrmUserService scrmUserService) {
        this.scrmUserService = scrmUserService;
    }

    public void setCustomerAssociateTask(CustomerAssociateTask customerAssociateTask) {
        this.customerAssociateTask = customerAssociateTask;
    }

    public void setLeadsBindingInfoMapper(LeadsBindingInfoMapper leadsBindingInfoMapper) {
        this.leadsBindingInfoMapper = leadsBindingInfoMapper;
    }

    public void setLeadsTransferRulesService(LeadsTransferRulesService leadsTransferRulesService) {
        this.leadsTransferRulesService = leadsTransferRulesService;
    }

    public void setCurrentUserInfo(CurrentUserInfo currentUserInfo) {
        this.currentUserInfo = currentUserInfo;
    }

    public void setSession(HttpSession session) {
        this.session = session;
    }
}
