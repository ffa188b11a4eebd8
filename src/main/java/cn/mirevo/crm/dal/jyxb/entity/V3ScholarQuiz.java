/*
 * Maps one row of the v3_scholar_quiz table to a MyBatis-Plus entity, holding a learner's quiz
 * record with its timing, score, grading and channel data.
 */
package cn.mirevo.crm.dal.jyxb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.persistence.Column;

/**
 * Lombok generates getters, setters, equals, hashCode and toString, a builder, and both a no-arg
 * and an all-args constructor, so the mapper can create an empty instance and fill it, while
 * callers can build one field by field.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("v3_scholar_quiz")
public class V3ScholarQuiz {

    /**
     * The database assigns this key on insert because of IdType.AUTO, so new records should leave
     * it null; MyBatis-Plus then writes the generated value back into this field.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 学员id
     */
    @Column(name= "scholar_id")
    private Long scholarId;

    /**
     * 测试单号
     */
    @Column(name= "quiz_no")
    private String quizNo;

    /**
     * 测试类型
     */
    private Integer type;

    /**
     * 提交时间
     */
    @Column(name= "gmt_create")
    private Long gmtCreate;

    /**
     * 耗时(时间戳)
     */
    @Column(name= "time_span")
    private Integer timeSpan;

    /**
     * 开始时间
     */
    @Column(name= "gmt_begin")
    private Long gmtBegin;

    /**
     * 结束时间
     */
    @Column(name= "gmt_end")
    private Long gmtEnd;

    /**
     * 测试状态：未完成，完成，完成已审核
     */
    private Integer status;

    /**
     * 得分
     */
    private Integer score;

    /**
     * 批改状态 待批改=0，已批改=1
     */
    @Column(name= "verify_status")
    private Integer verifyStatus;

    /**
     * 批改人
     */
    @Column(name= "verify_user")
    private String verifyUser;

    /**
     * 评语
     */
    @Column(name= "verify_msg")
    private String verifyMsg;

    /**
     * 批改时间
     */
    @Column(name= "gmt_verify")
    private Long gmtVerify;

    /**
     * 渠道名
     */
    @Column(name= "channel_name")
    private String channelName;

    /**
     * 渠道名称ID
     */
    @Column(name= "channel_name_int_id")
    private Long channelNameIntId;

    /**
     * 分析状态 0：未分析 1：已分析
     */
    @Column(name= "gmt_analyze")
    private Integer gmtAnalyze;

}
