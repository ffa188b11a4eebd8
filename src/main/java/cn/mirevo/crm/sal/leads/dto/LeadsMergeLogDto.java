/*
 * Serializable log entry for one leads merge. It holds snapshots of the two source leads and the
 * merged result, the merge reason, the operator's id and name, the time, and a merge flag.
 */
package cn.mirevo.crm.sal.leads.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;

@Data
@NoArgsConstructor
public class LeadsMergeLogDto implements Serializable {
    private Long bizId; //商机id
    private LeadsSnapshotDto leadsa; //（商机A）,
    private LeadsSnapshotDto leadsb; //（商机B）,
    private LeadsSnapshotDto mergeLeads; //（合并后的商机信息）,
    private String mergeReason; //（合并原因）
    private Long createBy; //（操作人ID）,
    private String createName; //（操作人姓名）,
    private Date createTime; //（操作时间）,
    private Integer isLeadsMerge; //（是否商机合并）
}
