/*
 * Entity mapped by MyBatis-Plus to the class_item table, holding one course's class item with its
 * times, price, flags and income. Lombok generates accessors, a builder and both constructors, so
 * rows can be built fluently or created empty and filled field by field.
 */
package cn.mirevo.crm.dal.jyxb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.persistence.Column;

@Data
@Builder
@TableName("class_item")
@NoArgsConstructor
@AllArgsConstructor
public class ClassItem {

    /**
     * Leave this null on insert so that the database's auto-increment assigns the key.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    @Column(name = "course_id")
    private Long courseId;
    @Column(name = "course_type")
    private String courseType;
    private String title;
    @Column(name = "start_time")
    private Long startTime;
    @Column(name = "end_time")
    private Long endTime;
    @Column(name = "origin_start_time")
    private Integer originStartTime;
    @Column(name = "origin_end_time")
    private Integer originEndTime;
    private Long price;
    private String phase;
    @Column(name = "gmt_update")
    private Long gmtUpdate;
    private String url;
    private String ext;
    /**
     * INDEX is a reserved word in MySQL, so the column name is backtick-quoted for the SQL that
     * MyBatis-Plus generates.
     */
    @TableField("`index`")
    private Integer index;
    @Column(name = "consume_flag")
    private Integer consumeFlag;
    @Column(name = "refund_state")
    private Integer refundState;
    /** 赠送活动的总收入*/
    @Column(name = "gift_total_income")
    private Long giftTotalIncome;

}
