/*
 * Maps global_lib, an index row that points at a lead's record in another table by table name
 * (tbName) and key (tbId). Besides this general pointer it holds a customer id and five join_*
 * Long columns, one for each kind of library: department pool, public pool, abandoned pool, raw
 * leads and binding info.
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
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 全局联动表：一条记录对应线索在某个库表中的一条记录
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "global_lib")
public class GlobalLib {

    /**
     * The database generates this identity key on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 来源记录编号
     */
    private String num;

    /**
     * 商户id
     */
    @Column(name = "biz_id")
    private Long bizId;

    /**
     * 来源表名
     */
    @Column(name = "tb_name")
    private String tbName;

    /**
     * 来源表主键
     */
    @Column(name = "tb_id")
    private Long tbId;

    /**
     * 线索id
     */
    @Column(name = "leads_id")
    private Long leadsId;

    /**
     * 客户id
     */
    @Column(name = "customer_id")
    private Long customerId;

    /**
     * The first of five join_* Long columns, each holding a record id for one kind of library
     * beside the general tbName/tbId pointer.
     */
    @Column(name = "join_dept_lib_id")
    private Long joinDeptLibId;

    @Column(name = "join_public_lib_id")
    private Long joinPublicLibId;

    @Column(name = "join_abandon_lib_id")
    private Long joinAbandonLibId;

    @Column(name = "join_raw_leads_lib_id")
    private Long joinRawLeadsLibId;

    @Column(name = "join_leads_binding_info_id")
    private Long joinLeadsBindingInfoId;

    /**
     * Holds the creator's user id and pairs with createTime.
     */
    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
