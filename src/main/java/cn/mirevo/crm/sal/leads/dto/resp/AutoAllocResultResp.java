/*
 * Response for an automatic leads allocation, giving the allocation type and, where it applies,
 * the target ID.
 */
package cn.mirevo.crm.sal.leads.dto.resp;

import cn.mirevo.crm.common.enums.AllocType;

import lombok.Data;

@Data
public class AutoAllocResultResp {
    /**
     * @see AllocType
     */
    private AllocType allocType;

    /**
     * 若为分配给个人，则为个人ID
     */
    private Long allocToId;
}
