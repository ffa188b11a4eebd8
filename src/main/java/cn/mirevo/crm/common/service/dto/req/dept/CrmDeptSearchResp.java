/*
 * Bundles a list of department search result DTOs with a PageDto, both reached through
 * Lombok-generated accessors.
 */
package cn.mirevo.crm.common.service.dto.req.dept;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class CrmDeptSearchResp implements Serializable {

    private List<CrmDeptSearchResultDto> crmDeptSearchResultDto;

    private PageDto pageDto;
}
