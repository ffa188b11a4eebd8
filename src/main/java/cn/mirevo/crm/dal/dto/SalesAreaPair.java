/*
 * Holds one product line id and area id pair, compared by value through the equals and hashCode
 * that @Data generates.
 */
package cn.mirevo.crm.dal.dto;

import lombok.Data;

@Data
public class SalesAreaPair {

    private Long productLineId;

    private String areaId;

    public static SalesAreaPair of(Long productLineId, String areaId) {
        SalesAreaPair pair = new SalesAreaPair();
        pair.setProductLineId(productLineId);
        pair.setAreaId(areaId);
        return pair;
    }
}
