/*
 * Holds one parent user record that Jackson reads from JSON, with Lombok generating getters,
 * setters, toString, and equals and hashCode over every field. Each @JsonAlias lets a snake_case
 * key such as grade_id fill its camelCase field, and the camelCase key itself still binds as well.
 */
package cn.mirevo.crm.jyxb.sync.dto;

import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * @Description 家长用户表
 */

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class UserParentInfo {
    /**
     * Every field is a boxed type, so a key missing from the input leaves null instead of a
     * primitive default.
     */
    private Long id;

    private String name;

    private String mobile;

    private String password;

    /**
     * The alias only widens what is read, so Jackson writes this property back out as v2Password.
     */
    @JsonAlias("v2_password")
    private String v2Password;

    private String address;

    private Double longitude;

    private Double latitude;

    @JsonAlias("gmt_register")
    private Long gmtRegister;

    @JsonAlias("gmt_last_modify")
    private Long gmtLastModify;

    private String utdid;

    private String reserve1;

    private String reserve2;

    /**
     * Because equals and hashCode cover every field, a setter call changes the hash of an instance
     * already used as a map key.
     */
    @JsonAlias("grade_id")
    private Long gradeId;

    @JsonAlias("portrait_url_id")
    private Long portraitUrlId;

    @JsonAlias("portrait_url")
    private String portraitUrl;

    @JsonAlias("sys_status")
    private Integer sysStatus;

    @JsonAlias("use_code")
    private String useCode;
    @JsonAlias("invite_code")
    private String inviteCode;
    @JsonAlias("account_balance")
    private Double accountBalance;
    @JsonAlias("current_status")
    private Integer currentStatus;
    @JsonAlias("app_version")
    private String appVersion;
    @JsonAlias("province_id")
    private Long provinceId;
    /**
     * With no alias, only the key gender binds to this field.
     */
    private Integer gender;
    @JsonAlias("domain_code")
    private Integer domainCode;
    @JsonAlias("reward_balance")
    private Double rewardBalance;
    @JsonAlias("personal_sign")
    private String personalSign;
    @JsonAlias("ut_int_did")
    private Integer utIntDid;
    @JsonAlias("inner_stu")
    private Integer innerStu;
    @JsonAlias("mobile_operator")
    private String mobileOperator;
    @JsonAlias("area_code")
    private Integer areaCode;
    private Integer completed;
    @JsonAlias("user_area_code")
    private Integer userAreaCode;
    @JsonAlias("v3_password")
    private String v3Password;
    @JsonAlias("name_spell")
    private String nameSpell;
    @JsonAlias("attending_school")
    private String attendingSchool;
}
