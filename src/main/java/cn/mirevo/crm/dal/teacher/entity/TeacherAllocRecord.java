/*
 * Maps one teacher_alloc_record row: a single move of a teacher from one pool and holder to
 * another pool and consultant, with who made the move and when. fromId is -1 when there was no
 * previous holder, so code that reads it has to treat -1 as "none" rather than as a real id.
 */
package cn.mirevo.crm.dal.teacher.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 老师分配记录
 */
@Data
@Table(name = "teacher_alloc_record")
public class TeacherAllocRecord {

    /**
     * Identity key that the database generates on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 商户id
     */
    @Column(name = "biz_id")
    private Long bizId;

    /**
     * 老师id
     */
    @Column(name = "teacher_id")
    private Long teacherId;

    /**
     * 分配前所在库 @LeadsType
     */
    @Column(name = "from_type")
    private Integer fromType;

    /**
     * 分配前的顾问/部门，没有时为-1
     */
    @Column(name = "from_id")
    private Long fromId;

    /**
     * 分配后所在库 @LeadsType
     */
    @Column(name = "to_type")
    private Integer toType;

    /**
     * 分配到的顾问
     */
    @Column(name = "to_id")
    private Long toId;

    /**
     * Only the creator and the creation time are kept; there are no update fields.
     */
    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;
}
