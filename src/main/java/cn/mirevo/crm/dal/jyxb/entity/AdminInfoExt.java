/*
 * Row object for the admin_info_ext table, read and written through MyBatis-Plus; Lombok generates
 * accessors, equals/hashCode, toString, a builder and both no-arg and all-arg constructors, so
 * rows can be built fluently or filled by the mapper.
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
@TableName("admin_info_ext")
@NoArgsConstructor
@AllArgsConstructor
public class AdminInfoExt {
    /**
     * The database assigns the key by auto-increment, so leave id null when inserting.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    @Column(name = "user_id")
    private Integer userId;
    /**
     * Dates and times here are kept as Long numbers, not date types, so callers convert them.
     */
    @Column(name = "join_date")
    private Long joinDate;
    @Column(name = "lea_date")
    private Long leaDate;
    @Column(name = "check_status")
    private Integer checkStatus;
    @Column(name = "last_check_id")
    private Integer lastCheckId;
    private String resource;
    private Integer type;
    @Column(name = "last_modify_time")
    private Long lastModifyTime;
    @Column(name = "create_time")
    private Long createTime;
    @Column(name = "lea_reason")
    private String leaReason;
    @Column(name = "monthly_target")
    private Integer monthlyTarget;
    @Column(name = "job_title")
    private String jobTitle;
    @Column(name = "job_update_time")
    private Long jobUpdateTime;
    @Column(name = "best_sales_achit")
    private Long bestSalesAchit;
    @Column(name = "stu_sources")
    private String stuSources;
    @Column(name = "tea_sources")
    private String teaSources;
}
