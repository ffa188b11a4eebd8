/*
 * Maps one row of the v3_parent_account table to a plain object; Lombok generates accessors,
 * equals, hashCode, toString, a builder and both constructors, so callers read and write fields
 * only through those generated members.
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
@TableName("v3_parent_account")
public class V3ParentAccount {

    /**
     * IdType.AUTO leaves the key to the database's auto-increment, so code building a new row
     * should leave it null.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @Column(name = "parent_id")
    private Long parentId;

    @Column(name = "exec_reason_id")
    private Long execReasonId;

    private Double amount;

    @Column(name = "current_balance")
    private Double currentBalance;

    @Column(name = "deal_charge")
    private Double dealCharge;

    private Integer status;

    @Column(name = "gmt_execute")
    private Long gmtExecute;

    /**
     * Flag held as an Integer rather than a Boolean, so a null here means unset, distinct from
     * zero.
     */
    @Column(name = "is_course")
    private Integer isCourse;

    @Column(name = "gmt_create")
    private Long gmtCreate;

    private String comment;

    private String title;

    @Column(name = "trade_no")
    private String tradeNo;

    @Column(name = "course_type")
    private Integer courseType;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "record_id")
    private Long recordId;

    @Column(name = "pay_type")
    private String payType;

    @Column(name = "is_hidden")
    private Integer isHidden;

    @Column(name = "reason_id")
    private Integer reasonId;

    @Column(name = "order_id")
    private Long orderId;

    private Long promoter;

    @Column(name = "promoter_type")
    private Integer promoterType;

    private Integer source;

    /**
     * Free-form text; this class enforces no structure on it.
     */
    private String ext;

}
