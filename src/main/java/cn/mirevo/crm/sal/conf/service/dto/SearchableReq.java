/*
 * Serializable request carrying only a product line number; Lombok generates accessors, equality
 * and toString.
 */
package cn.mirevo.crm.sal.conf.service.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;

@Data
@EqualsAndHashCode
@ToString
public class SearchableReq implements Serializable {
    private String productLineNum;
}
