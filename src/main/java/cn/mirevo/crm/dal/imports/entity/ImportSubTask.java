/*
 * Persistence entity for import_sub_task: one uploaded file within an import task, linked by
 * importTaskId, recording the upload's name, size and location, its processing state and duration,
 * row counts by outcome, and the generated result file. File sizes are kept as strings, not
 * numbers. Only @Data is used, so objects are built with the no-arg constructor and setters, and
 * the counts share names with ImportTask's totals.
 */
package cn.mirevo.crm.dal.imports.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 导入子任务（一次上传的文件）
 */
@Data
@Table(name = "import_sub_task")
public class ImportSubTask {

    /**
     * Auto-increment key, assigned by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 编号
     */
    private String num;

    /**
     * 商户id
     */
    @Column(name = "biz_id")
    private Long bizId;

    /**
     * Corporation id as text next to the numeric bizId.
     */
    @Column(name = "corp_id")
    private String corpId;

    /**
     * 导入任务id
     */
    @Column(name = "import_task_id")
    private Long importTaskId;

    /**
     * 上传文件名
     */
    @Column(name = "upload_file_name")
    private String uploadFileName;

    /**
     * 上传文件大小
     */
    @Column(name = "upload_file_size")
    private String uploadFileSize;

    /**
     * 上传文件地址
     */
    @Column(name = "upload_file_url")
    private String uploadFileUrl;

    /**
     * 处理状态 @ProcessState
     */
    @Column(name = "proc_state")
    private Integer procState;

    /**
     * 处理耗时
     */
    @Column(name = "proc_time")
    private Integer procTime;

    /**
     * 总数
     */
    @Column(name = "total_count")
    private Integer totalCount;

    /**
     * 失败数
     */
    @Column(name = "failed_count")
    private Integer failedCount;

    /**
     * 新增线索数
     */
    @Column(name = "new_leads_count")
    private Integer newLeadsCount;

    /**
     * 进入公海数
     */
    @Column(name = "public_count")
    private Integer publicCount;

    /**
     * 进入部门公海数
     */
    @Column(name = "dept_count")
    private Integer deptCount;

    /**
     * 进入私有库数
     */
    @Column(name = "private_count")
    private Integer privateCount;

    /**
     * 结果文件名
     */
    @Column(name = "result_file_name")
    private String resultFileName;

    /**
     * 结果文件大小
     */
    @Column(name = "result_file_size")
    private String resultFileSize;

    /**
     * 结果文件地址
     */
    @Column(name = "result_file_url")
    private String resultFileUrl;

    /**
     * Audit columns: creator and last editor user ids, with their times.
     */
    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
