package cn.mirevo.crm.jyxb.sync.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * @Description 学生分配池表 t_customer_distribute 的一行（binlog）
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerDistribute {

    /**
     * 客户姓名
     */
    private String name;

    /**
     * 客户手机
     */
    private String mobile;

    /**
     * 年级
     */
    private String grade;

    /**
     * 科目
     */
    private String subject;

    /**
     * 关键词
     */
    private String keyword;

    /**
     * 渠道
     */
    private String channel;

    /**
     * 进入时间（秒）
     */
    @JsonAlias("gmt_create")
    private Long gmtCreate;

    /**
     * 推广人uid
     */
    @JsonAlias("promotion_uid")
    private Long promotionUid;

    /**
     * 关联的区域ID
     */
    @JsonAlias("area_code")
    private Integer areaCode;
}
