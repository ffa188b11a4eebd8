/*
 * Bundles header cells into a named section, with a Chinese display name and a seq for ordering
 * sections.
 */
package cn.mirevo.crm.common.dto.thead;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class THeadGroupItem {
    private String groupName;
    private String groupCNName;
    private int seq;
    private List<THeadCelDto> fields;
}
