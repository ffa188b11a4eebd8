/*
 * Holds one row of the user_parent_basic_info table as a plain data object used by MyBatis-Plus.
 * Lombok generates the accessors, builder and constructors. No field has logic or validation, so
 * any value, null included, is stored as given. Each @Column name is the snake_case form of its
 * field name.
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

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("user_parent_basic_info")
public class UserParentBasicInfo {

    /**
     * With AUTO the database assigns the key, so id stays null on a newly built object until it is
     * inserted.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /** 姓名 */
    private String name;

    /** 手机号 */
    private String mobile;

    /**
     * Stored in its own column apart from v2Password; this class does not link the two.
     */
    private String password;

    @Column(name = "v2_password")
    private String v2Password;

    /** 住址 */
    private String address;

    /** 经度 */
    private Double longitude;

    /** 纬度 */
    private Double latitude;

    /** 注册时间 */
    @Column(name = "gmt_register")
    private Long gmtRegister;

    /** 最后修改时间 */
    @Column(name = "gmt_last_modify")
    private Long gmtLastModify;

    /** 设备id */
    private String utdid;

    /** 保留字段 */
    private String reserve1;
    /**
     * Like reserve1, a reserved column with no meaning set in this class.
     */
    private String reserve2;

    @Column(name = "grade_id")
    private Long gradeId;

    @Column(name = "portrait_url_id")
    private Long portraitUrlId;

    @Column(name = "portrait_url")
    private String portraitUrl;

    @Column(name = "sys_status")
    private Integer sysStatus;

    @Column(name = "use_code")
    private String useCode;

    @Column(name = "invite_code")
    private String inviteCode;

    @Column(name = "account_balance")
    private Double accountBalance;

    @Column(name = "current_status")
    private Integer currentStatus;

    @Column(name = "app_version")
    private String appVersion;

    @Column(name = "province_id")
    private Long provinceId;

    private Integer gender;

    @Column(name = "domain_code")
    private Integer domainCode;

    @Column(name = "reward_balance")
    private Double rewardBalance;

    /** 个人签名 */
    @Column(name = "personal_sign")
    private String personalSign;

    /**
     * An Integer column separate from the String utdid field.
     */
    @Column(name = "ut_int_did")
    private Integer utIntDid;

    @Column(name = "inner_stu")
    private Integer innerStu;

    @Column(name = "mobile_operator")
    private String mobileOperator;

    @Column(name = "area_code")
    private Integer areaCode;

    private Integer completed;

    @Column(name = "user_area_code")
    private Integer userAreaCode;

    @Column(name = "name_spell")
    private String nameSpell;

    @Column(name = "attending_school")
    private String attendingSchool;
}
