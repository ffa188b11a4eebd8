/*
 * Mutable state of one import subtask, handed between import steps: task, subtask and operator
 * ids, the corp, biz and product-line ids, default stage and tags, the uploaded workbook, sheet
 * and temp file, parsed rows and headers, progress, and allocation strategies keyed by cleaning
 * rule id. Lombok @Data gives plain getters and setters; shuffleMap starts as an empty HashMap so
 * callers can add strategies without a null check.
 */
package cn.mirevo.crm.sal.imports.dto;

import cn.mirevo.crm.common.dto.conf.LeadsConfBaseDto;
import cn.mirevo.crm.sal.imports.service.alloc.IAllocStrategy;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 一次导入子任务的上下文
 */
@Data
public class ImportContext {

    /** 导入任务ID */
    private Long taskId;
    /** 导入任务名 */
    private String taskName;
    /** 导入子任务ID */
    private Long subTaskId;
    /** 操作人ID */
    private Long userId;
    private String corpId;
    private Long bizId;
    private Long productLineId;
    /** 初始阶段ID */
    private Long defaultStageId;
    /** 标签ID */
    private List<String> tags;
    /** 导入进度 */
    private ImportProgress progress;
    /** 上传的工作簿 */
    private Workbook workbook;
    private Sheet sheet;
    /** 上传文件的临时文件 */
    private File file;
    /** 列数 */
    private int columnSize;
    /** 数据行 */
    private List<ImportRow> data;
    /** 表头字段 */
    private List<LeadsConfBaseDto> headers;
    /** 是否开启客户名称排重 */
    private boolean openNameNoRepeat;
    /** 清洗规则ID -> 客服分配策略 */
    private Map<Long, IAllocStrategy<Long>> shuffleMap = new HashMap<>();
}
