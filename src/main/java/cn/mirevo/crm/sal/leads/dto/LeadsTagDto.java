/*
 * Pairs one lead id with its tag ids; Lombok supplies accessors and both constructors.
 */
package cn.mirevo.crm.sal.leads.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LeadsTagDto {
    private Long leadsId;

    private List<String> tagIds;
}
