/*
 * Pairs one lead id with a list of tag ids held as strings.
 */
package cn.mirevo.crm.common.service.dto.resp;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class LeadsTagResp implements Serializable {
    private List<String> tagIds;
    private Long leadId;
}
