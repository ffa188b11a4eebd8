package cn.mirevo.crm.dal.book.entity;

import com.baomidou.mybatisplus.annotation.TableField;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 排课记录
 * <p>排课记录</p>
 */
@Table(name = "book_course")
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class BookCourse {

    /**
     * 主键
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 业务id
     */
    private Long bizId;

    /**
     * 教学编班课程表id
     */
    private Long jyxbScheduleId;

    /**
     * 课程类型
     */
    private Integer courseType;

    /**
     * leads.id
     */
    private Long leadsId;

    /**
     * 年级id
     */
    private Long gradeId;

    /**
     * 科目id
     */
    private Long subjectId;

    /**
     * 授课老师id
     */
    private Long teacherId;

    /**
     * 出勤状态
     */
    private Integer attendCourseStatus;

    /**
     * 学员旷课标识
     */
    private Integer absentFlag;

    /**
     * 旷课原因
     */
    private Integer reasonId;

    /**
     * 旷课原因描述
     */
    private String remark;

    /**
     * 发起人类型
     */
    private Integer initiatorType;

    /**
     * 创建人id
     */
    private Long createBy;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 最后修改人id
     */
    private Long updateBy;

    /**
     * 最后时间
     */
    private Date updateTime;

    /**
     * 课程单价
     */
    private Long coursePrice;

    /**
     * 阶段id
     */
    private Long stageId;

    /**
     * 课时是否计入对账
     */
    private Integer courseEffective;

    /**
     * 旷课原因审核状态
     */
    private Integer reviewStatus;

    /**
     * 点击状态
     */
    private Integer clicked;

    /**
     * 排课类型
     */
    private Integer bookCourseType;

    /**
     * 上课模式
     */
    private Integer bookCoursePattern;

    /**
     * 开始时间
     */
    @TableField(exist = false)
    private Date bookStartTime;

    /**
     * 结束时间
     */
    @TableField(exist = false)
    private Date bookEndTime;
}
