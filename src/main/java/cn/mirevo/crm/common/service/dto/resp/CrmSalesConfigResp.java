/*
 * Serializable response holding three Integer sales settings; Lombok @Data generates its
 * accessors, equals, hashCode and toString.
 */
package cn.mirevo.crm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

@Data
public class CrmSalesConfigResp implements Serializable {
    private Integer allowMultiProductLine;

    private Integer allowShuffle;

    private Integer allowDeptLib;
}
