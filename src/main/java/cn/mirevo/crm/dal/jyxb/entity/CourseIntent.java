/*
 * MyBatis-Plus entity for course_intent, linking an order to a course: each row pairs one orderId
 * with one courseId, so an order with several courses has several rows.
 */
package cn.mirevo.crm.dal.jyxb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import javax.persistence.Column;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 购课意向（订单对应的课程）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("course_intent")
public class CourseIntent {

    /**
     * Key generated by the database's auto-increment.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 订单号
     */
    @Column(name = "order_id")
    private Long orderId;

    /**
     * 课程id
     */
    @Column(name = "course_id")
    private Long courseId;
}
