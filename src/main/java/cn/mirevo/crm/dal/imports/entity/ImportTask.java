/*
 * Persistence entity for import_task: one named batch import of leads for a product line. It
 * carries the batch serial number, the task and allocation-rule types, the target department and
 * comma-separated salespeople, flags allowing reallocation of private or public leads, and running
 * totals. Its ImportSubTask rows, one per uploaded file, point back through importTaskId and carry
 * the same count columns. Only @Data is used, so objects are built with the no-arg constructor and
 * setters.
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
 * 导入任务
 */
@Data
@Table(name = "import_task")
public class ImportTask {

    /**
     * Auto-increment key; ImportSubTask rows store it as importTaskId.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 编号
     */
    private String num;

    /**
     * 批次号
     */
    @Column(name = "serial_num")
    private String serialNum;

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
     * 导入名称
     */
    private String name;

    /**
     * 产品线id
     */
    @Column(name = "product_line_id")
    private Long productLineId;

    /**
     * 任务类型 @SourceType
     */
    @Column(name = "task_type")
    private Integer taskType;

    /**
     * 分配规则 @RawLeadsAllocRule
     */
    @Column(name = "alloc_rule")
    private Integer allocRule;

    /**
     * 分配到的部门
     */
    @Column(name = "alloc_node_id")
    private Long allocNodeId;

    /**
     * 分配到的销售，逗号分隔
     */
    @Column(name = "alloc_user_ids")
    private String allocUserIds;

    /**
     * 是否允许重新分配私有库线索
     */
    @Column(name = "is_allow_realloc_private")
    private Integer isAllowReallocPrivate;

    /**
     * 是否允许重新分配公海线索
     */
    @Column(name = "is_allow_realloc_public")
    private Integer isAllowReallocPublic;

    /**
     * 备注
     */
    private String remark;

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
     * Audit columns: creator and last editor user ids, with their times.
     */
    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    /**
     * Last update time; nothing in this class keeps it in step with the counters.
     */
    @Column(name = "update_time")
    private Date updateTime;
}
