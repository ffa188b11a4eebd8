/*
 * Serializable response holding the cell list that tHead returns.
 */
package cn.mirevo.crm.common.service.dto.req.global;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class CrmGlobalCustomerResp implements Serializable {

    private List<CrmTHeadCelDto> tHeadCelDtos;

}
