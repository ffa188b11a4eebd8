/*
 * Maps one row of the student_consum_history table, a student consumption record, to a Lombok bean
 * with getters, setters, equals, hashCode, a no-args constructor, an all-args constructor and a
 * builder. MyBatis-Plus locates the table through @TableName and the key through @TableId.
 */
package cn.mirevo.crm.dal.statistics.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import javax.persistence.Column;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description 学员消费记录表
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@TableName(value = "student_consum_history")
public class StudentConsumHistory {

    /**
     * The database assigns the key on insert (IdType.AUTO), so leave id null when building a new
     * record.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "order_no")
    private String orderNo;

    @Column(name = "order_time")
    private Date orderTime;

    @Column(name = "student_id")
    private Long studentId;

    @Column(name = "student_name")
    private String studentName;

    @Column(name = "student_remark")
    private String studentRemark;

    @Column(name = "student_mobile")
    private String studentMobile;

    @Column(name = "date_type")
    private Integer dateType;

    @Column(name = "leads_id")
    private String leadsId;

    @Column(name = "trade_type")
    private Integer tradeType;

    @Column(name = "trade_remark")
    private String tradeRemark;

    @Column(name = "is_course")
    private Integer isCourse;

    @Column(name = "course_id")
    private Long courseId;

    @Column(name = "course_info")
    private String courseInfo;

    private Integer amount;

    /**
     * This value is stored separately from amount, and nothing here checks one against the other.
     */
    @Column(name = "refund_amount")
    private Integer refundAmount;

    @Column(name = "charge_type")
    private Integer chargeType;

    @Column(name = "belong_to_user_id")
    private Long belongToUserId;

    /**
     * Nothing in this class sets either timestamp.
     */
    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_time")
    private Date updateTime;

}
