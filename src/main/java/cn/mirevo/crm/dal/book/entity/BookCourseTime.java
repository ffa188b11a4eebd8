/*
 * Entity for the book_course_time table. Each row links one course booking in a business line to a
 * small-class schedule and schedule item, and holds the booked start and end times.
 */
package cn.mirevo.crm.dal.book.entity;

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
 * Lombok generates accessors, equality and the builder. The builder depends on the all-args
 * constructor, and the no-args constructor lets mapping code create an empty object and then fill
 * its fields.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "book_course_time")
public class BookCourseTime {
    /**
     * The database assigns the id through an identity column on insert, so a freshly built object
     * has a null id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 业务线id
     */
    private Long bizId;

    /**
     * 课程预约id
     */
    private Long bookCourseId;

    /**
     * 小班课课程id
     */
    private Long jyxbScheduleId;

    /**
     * 小班课课次id
     */
    private Long jyxbScheduleItemId;

    /**
     * 预约开始时间
     */
    private Date bookStartTime;

    /**
     * 预约结束时间
     */
    private Date bookEndTime;

}
