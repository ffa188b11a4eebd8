/*
 * Holds one row of the user_scholar_basic_info table as it arrives in a binlog message and is read
 * by Jackson. Each @JsonAlias lets the snake_case column name fill the camelCase field, and
 * columns with no matching field are ignored instead of failing the read.
 */
package cn.mirevo.crm.jyxb.sync.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * @Description 老师用户表 user_scholar_basic_info 的一行（binlog）
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserScholarInfo {
    private Long id;

    private String name;

    @JsonAlias("nick_name")
    private String nickName;

    private String mobile;

    private Integer gender;

    /**
     * Kept as the single string it arrives as; nothing in this class splits it into ids.
     */
    @JsonAlias("prefer_subject_ids")
    private String preferSubjectIds;

    @JsonAlias("prefer_grade_ids")
    private String preferGradeIds;

    @JsonAlias("gmt_register")
    private Long gmtRegister;

    @JsonAlias("gmt_last_modify")
    private Long gmtLastModify;

    @JsonAlias("verify_status")
    private Integer verifyStatus;

    @JsonAlias("sys_status")
    private Integer sysStatus;

    @JsonAlias("boolean_flag")
    private Integer booleanFlag;

    @JsonAlias("domain_code")
    private Integer domainCode;

    @JsonAlias("inner_tea")
    private Integer innerTea;

    @JsonAlias("area_code")
    private Integer areaCode;

    @JsonAlias("user_area_code")
    private Integer userAreaCode;
}
