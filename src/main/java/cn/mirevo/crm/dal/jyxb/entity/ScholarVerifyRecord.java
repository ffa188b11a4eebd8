/*
 * Maps one row of scholar_verify_record through MyBatis-Plus, recording one review of a scholar:
 * who reviewed it, when, the message given, and a status of 0 pending, 1 passed or 2 rejected.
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
@TableName("scholar_verify_record")
@NoArgsConstructor
@AllArgsConstructor
public class ScholarVerifyRecord {
    /**
     * The database assigns this key on insert, so new records are built with it left null.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /**
     * Holds the id of the reviewed scholar as a plain Long, with no mapped relation.
     */
    @Column(name = "scholar_id")
    private Long scholarId;
    /**
     * 审核信息
     */
    @Column(name = "verify_msg")
    private String verifyMsg;
    /**
     * 管理员用户ID
     */
    @Column(name = "verify_user_id")
    private Long verifyUserId;
    /**
     * 管理员审核时间
     */
    @Column(name = "gmt_verify")
    private Long gmtVerify;
    /**
     * 审核结果 0：待审核 1：通过 2：不通过
     */
    @Column(name = "verify_status")
    private Integer verifyStatus;
}
