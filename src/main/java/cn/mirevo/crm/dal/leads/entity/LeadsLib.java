/*
 * Holds one row of the leads_lib table for MyBatis-Plus, with Lombok generating accessors, equals,
 * hashCode, toString, a builder and both constructors. Fields marked exist = false are left out of
 * generated SQL, so they carry values filled elsewhere, such as related numbers, contact-link
 * flags and order details, beside the stored columns. areaId is the only column written on update
 * even when null, so setting it to null clears it in the row; its VARCHAR jdbcType gives that null
 * a type the JDBC driver accepts.
 */
package cn.mirevo.crm.dal.leads.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.ibatis.type.JdbcType;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@TableName("leads_lib")
public class LeadsLib implements Audit {

    /**
     * AUTO leaves key generation to the database, so id should be null on insert and MyBatis-Plus
     * writes the generated key back into it afterwards.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private String num;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "product_line_id")
    private Long productLineId;

    @Column(name = "customer_id")
    private Long customerId;

    @Column(name = "stage_id")
    private Long stageId;

    /**
     * Five phone columns kept side by side; nothing in this class copies them into or out of the
     * mobiles list further down.
     */
    private String mobile;
    private String mobile1;
    private String mobile2;
    private String mobile3;
    private String mobile4;
    private String name;

    @Column(name = "id_num")
    private String idNum;

    /**
     * 地区
     */
    @TableField(updateStrategy = FieldStrategy.IGNORED, jdbcType = JdbcType.VARCHAR)
    @Column(name = "area_id")
    private String areaId;

    /**
     * 性别
     */
    private Integer gender;

    private String qq;
    private String wechat;
    private String mail;
    private Integer age;
    private String education;
    /**
     * 毕业院校
     */
    private String graduated;

    private String major;

    /**
     * 渠道信息
     */
    @Column(name = "channel_id")
    private Long channelId;

    /**
     * 市场用户
     */
    @Column(name = "market_user_id")
    private Long marketUserId;

    private String remark;

    private Integer status;

    /**
     * 来源类型
     */
    @Column(name = "source_type")
    private Integer sourceType;

    /**
     * 释放次数
     */
    @Column(name = "release_count")
    private Integer releaseCount;

    /**
     * 刷新次数
     */
    @Column(name = "refresh_count")
    private Integer refreshCount;

    /**
     * 最近一次释放原因
     */
    @Column(name = "latest_release_reason")
    private String latestReleaseReason;

    /**
     * 最近一次释放时间
     */
    @Column(name = "latest_release_time")
    private Date latestReleaseTime;

    @Column(name = "latest_release_user_id")
    private Long latestReleaseUserId;

    /**
     * 最近一次刷新时间
     */
    @Column(name = "latest_refresh_time")
    private Date latestRefreshTime;

    /**
     * 业务属性1
     */
    private String p1;
    /**
     * p1 to p20 are untyped string slots, and this class gives them no fixed meaning.
     */
    private String p2;
    private String p3;
    private String p4;
    private String p5;
    private String p6;
    private String p7;
    private String p8;
    private String p9;
    private String p10;
    private String p11;
    private String p12;
    private String p13;
    private String p14;
    private String p15;
    private String p16;
    private String p17;
    private String p18;
    private String p19;
    private String p20;

    @Column(name = "ext_type")
    private String extType;
    @Column(name = "ext_value")
    private String extValue;

    /**
     * Nothing in this class fills the create and update fields, so they hold whatever the caller
     * sets before saving.
     */
    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;

    @Column(name = "is_followed")
    private Integer isFollowed;

    /**
     * 所在客户库 @LeadsType
     */
    @Column(name = "customer_type")
    private Integer customerType;

    /**
     * 绑定成员id
     */
    @Column(name = "binding_user_id")
    private Long bindingUserId;

    /**
     * 绑定部门id
     */
    @Column(name = "binding_dept_id")
    private Long bindingDeptId;

    /**
     * 绑定时间
     */
    @Column(name = "binding_time")
    private Date bindingTime;

    /**
     * From here on no field maps to a column: inserts, updates and selects built by MyBatis-Plus
     * skip them, so they stay null unless code or a hand-written query sets them.
     */
    @TableField(exist = false)
    private String customerNum;
    @TableField(exist = false)
    private String productLineNum;

    /**
     * 是否关联企微
     */
    @TableField(exist = false)
    private Integer isAssociateWework;

    /**
     * 线索在企微的id
     */
    @TableField(exist = false)
    private String contactId;

    /**
     * 是否关联过小程序
     */
    @TableField(exist = false)
    private Integer isAssociateMini;

    @TableField(exist = false)
    private Integer isAssociateOfficial;

    /**
     * Not stored; holds phone numbers as a list, separate from mobile to mobile4.
     */
    @TableField(exist = false)
    private List<String> mobiles;

    @TableField(exist = false)
    private List<String> autoCreateTagIds;

    @TableField(exist = false)
    private Date orderTime;
    @TableField(exist = false)
    private String goodsName;
    /**
     * A Long, while the other order fields are Date and String; this class sets no unit for the
     * amount.
     */
    @TableField(exist = false)
    private Long paidAmount;
}
