/*
 * Maps one row of leads_transfer_log, recording a lead moving between library types and bound
 * users, with operation type, time, reason and audit columns. Lombok generates getters, setters, a
 * builder and both constructors, and JPA annotations map the fields to columns.
 */
package cn.mirevo.crm.dal.leads.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 线索转移日志
 */
@Getter
@Setter
@Table(name = "leads_transfer_log")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class LeadsTransferLog {
    /**
     * The database identity column assigns the id on insert, so leave it null when building a new
     * row.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String num;
    @Column(name = "biz_id")
    private Long bizId;
    @Column(name = "corp_id")
    private String corpId;
    @Column(name = "leads_lib_id")
    private Long leadsLibId;
    @Column(name = "operate_type")
    private Integer operateType;
    @Column(name = "operate_time")
    private Date operateTime;
    @Column(name = "from_lib_type")
    private Integer fromLibType;
    /**
     * The from and to pairs record the state before and after the transfer.
     */
    @Column(name = "from_binding_user_id")
    private Long fromBindingUserId;
    @Column(name = "to_lib_type")
    private Integer toLibType;
    @Column(name = "to_binding_user_id")
    private Long toBindingUserId;
    @Column(name = "reason")
    private String reason;
    @Column(name = "create_by")
    private Long createBy;
    @Column(name = "update_by")
    private Long updateBy;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "update_time")
    private Date updateTime;
}
