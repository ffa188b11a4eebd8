/*
 * Serializable holder for a list of table-header cell DTOs, with its accessors generated by Lombok
 * @Data.
 */
package cn.mirevo.crm.common.service.dto.req.dept;

import cn.mirevo.crm.common.service.dto.req.global.CrmTHeadCelDto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class CrmDeptCustomerResp implements Serializable {

    private List<CrmTHeadCelDto> tHeadCelDtos;
}
