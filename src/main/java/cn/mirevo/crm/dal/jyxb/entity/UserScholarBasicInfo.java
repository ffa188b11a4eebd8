/*
 * Maps one row of the user_scholar_basic_info table to a plain data object for MyBatis-Plus.
 * Lombok generates the accessors, equals, hashCode, toString, the constructors and a builder. Each
 * field is a boxed type or a String, so null stands for a column that was not read or is not to be
 * written. By default MyBatis-Plus skips null fields in updateById, so fields left unset on a
 * built object leave their columns unchanged.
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
@NoArgsConstructor
@AllArgsConstructor
@Builder
@TableName("user_scholar_basic_info")
public class UserScholarBasicInfo {
    /**
     * With IdType.AUTO the insert leaves id to the database's auto-increment, and MyBatis-Plus
     * writes the generated key back into this field afterwards.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    //姓名
    private String name;
    //昵称
    @Column(name = "nick_name")
    private String nickName;
    //电话
    private String mobile;
    //性别
    private Integer gender;
    //年龄
    private Integer age;
    //生日时间戳
    private Long birthday;
    //籍贯
    @Column(name = "motherland_id")
    private Long motherlandId;
    //所在省份id
    @Column(name = "home_province_id")
    private Long homeProvinceId;
    //所在城市id
    @Column(name = "home_city_id")
    private Long homeCityId;
    //身份证号
    @Column(name = "idcard_number")
    private String idcardNumber;
    //学生证号码
    @Column(name = "stu_idcard_number")
    private String stuIdcardNumber;
    //毕业院校id
    @Column(name = "college_id")
    private Long collegeId;
    //头像URL-id
    @Column(name = "portrait_url_id")
    private Long portraitUrlId;
    //头像URL
    @Column(name = "portrait_url")
    private String portraitUrl;
    //兴趣爱好
    private String hobby;
    //更擅长的科目-id
    @Column(name = "prefer_subject_ids")
    private String preferSubjectIds;
    //专长科目-id
    @Column(name = "expert_subject_ids")
    private String expertSubjectIds;
    //可教授的年级
    @Column(name = "prefer_grade_ids")
    private String preferGradeIds;
    //专业
    private String major;
    //描述
    private String description;
    //住址
    private String address;
    //经度
    private Double longitude;
    //纬度
    private Double latitude;
    //高考分数
    @Column(name = "gaokao_score")
    private Integer gaokaoScore;
    // 身份证图片URL-id
    @Column(name = "idcard_url_ids")
    private String idcardUrlIds;
    // 学生证图片URL-id
    @Column(name = "stu_idcard_url_ids")
    private String stuIdcardUrlIds;
    //注册时间
    @Column(name = "gmt_register")
    private Long gmtRegister;
    //上次修改时间
    @Column(name = "gmt_last_modify")
    private Long gmtLastModify;
    //utdid
    private String utdid;
    //预留字段1
    private String reserve1;
    //预留字段2
    private String reserve2;
    //学校所在城市id
    @Column(name = "college_city_id")
    private Long collegeCityId;
    //认证状态
    @Column(name = "verify_status")
    private Integer verifyStatus;
    //毕业大学
    @Column(name = "college_name")
    private String collegeName;
    // 系统用户状态
    @Column(name = "sys_status")
    private Integer sysStatus;
    // 用户使用code
    @Column(name = "use_code")
    private String useCode;
    //用户邀请码
    @Column(name = "invite_code")
    private String inviteCode;
    @Column(name = "boolean_flag")
    private Integer booleanFlag;
    //用户学历-id
    @Column(name = "edu_level_id")
    private Long eduLevelId;
    //用户职业
    @Column(name = "occupy_id")
    private Long occupyId;
    // 毕业院校
    @Column(name = "graduate_college")
    private String graduateCollege;
    //app版本
    @Column(name = "app_version")
    private String appVersion;
    //教龄
    @Column(name = "teach_age")
    private Integer teachAge;
    // 所属域
    @Column(name = "domain_code")
    private Integer domainCode;
    @Column(name = "isolation_id")
    private Long isolationId;
    // 扩展字段
    private String ext;
    private String tags;
    @Column(name = "province_id")
    private Long provinceId;
    @Column(name = "country_id")
    private Integer countryId;
    @Column(name = "inner_tea")
    private Integer innerTea;
    @Column(name = "mobile_operator")
    private String mobileOperator;
    @Column(name = "area_code")
    private Integer areaCode;
    private Integer completed;
    @Column(name = "diploma_url_ids")
    private String diplomaUrlIds;
    @Column(name = "user_area_code")
    private Integer userAreaCode;
    @Column(name = "area_code_confirm")
    private Integer areaCodeConfirm;
    /**
     * gmtJoin and gmtPerfect are Integer, unlike the Long gmtRegister and gmtLastModify, so a
     * value copied between these fields must fit in 32 bits.
     */
    @Column(name = "gmt_join")
    private Integer gmtJoin;
    @Column(name = "gmt_perfect")
    private Integer gmtPerfect;
    @Column(name = "area_name")
    private String areaName;
}
