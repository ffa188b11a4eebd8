/*
 * Plain holder for two strings, groupCNName and groupName, with Lombok accessors and both
 * constructors.
 */
package cn.mirevo.crm.sal.leads.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class GroupItem {
    private String groupCNName;
    private String groupName;
}
