/*
 * Maps leads_track_record, which holds only the merchant and lead that a track entry belongs to
 * and when the entry was created.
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
 * 线索轨迹记录
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "leads_track_record")
public class LeadsTrackRecord {

    /**
     * The database generates this identity key on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 商户id
     */
    @Column(name = "biz_id")
    private Long bizId;

    /**
     * 线索id
     */
    @Column(name = "leads_id")
    private Long leadsId;

    /**
     * The only time on the row; no field records who created or updated it.
     */
    @Column(name = "create_time")
    private Date createTime;
}
