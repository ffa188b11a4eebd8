/*
 * Maps one row of the course_listen_card table to a Java object for MyBatis-Plus, holding a
 * member's listening card for a course: its owner, creator, linked course, time budget and money
 * values. Lombok supplies accessors, equals and hashCode, a builder and both constructors, and
 * column names are declared with JPA @Column annotations.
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

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName(value = "course_listen_card")
public class CourseListenCard {
    /**
     * The key is auto-increment, so leave it null when building a new card and let the database
     * assign it on insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    @Column(name = "card_no")
    private String cardNo;
    /*
   卡类型
    */
    @Column(name = "card_type")
    private String cardType;
    /*
     会员ID
    */
    @Column(name = "user_id")
    private Long userId;
    /*
      员工身份
       */
    @Column(name = "user_type")
    private Integer userType;
    /*
  状态
  */
    private String status;
    /*
  创建者编号，员工编号
   */
    private Long creator;
    /*
  创建者：员工身份和角色id
    */
    @Column(name = "creator_type")
    private Integer creatorType;
    /*
   课程ID
    */
    @Column(name = "course_id")
    private Long courseId;
    /*
   卡类型关联到课程类型
    */
    @Column(name = "course_type")
    private String courseType;
    /*
   总时长
    */
    @Column(name = "totaL_time")
    private Long totalTime;
    /*
  已使用时间
   */
    @Column(name = "used_time")
    private Long usedTime;
    /*
  过期时间
    */
    @Column(name = "gmt_expire")
    private Long gmtExpire;
    /*
   创建时间
    */
    @Column(name = "gmt_create")
    private Long gmtCreate;
    /*
   卡面值
    */
    private Long worth;
    /*
    机构收入
     */
    @Column(name = "teacher_income")
    private Long teacherIncome;
    /*
   子课程ID
    */
    @Column(name = "sub_course_id")
    private Long subCourseId;
    /*
     领取类型
      */
    @Column(name = "gmt_consumed")
    private Integer gmtConsumed;
    /*
    奖励课程ID
     */
    @Column(name = "course_reward_id")
    private Long courseRewardId;
    /*
   教师评语
    */
    @Column(name = "tea_remarks")
    private String teaRemarks;
    private String ext;
}
