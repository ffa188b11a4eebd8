/*
 * Carries an id and name from the parent DTO plus an integer isDept flag; the only constructor
 * passes id and name to the parent.
 */
package cn.mirevo.crm.common.dto.conf.resp;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;

import lombok.Data;

@Data
public class AllocMemberInfoDto extends StrIdAndNameDto {

    private Integer isDept;

    public AllocMemberInfoDto(String id, String name, Integer isDept) {
        super(id, name);
        this.isDept = isDept;
    }
}
