/*
 * Serializable response pairing a Long order amount with an Integer open setting; Lombok supplies
 * accessors, no-argument and all-argument constructors, and a builder.
 */
package cn.mirevo.crm.common.service.dto.resp;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class OrderAmountConfResp implements Serializable {
    private Long orderFlushAmount;
    private Integer isOpen;
}
