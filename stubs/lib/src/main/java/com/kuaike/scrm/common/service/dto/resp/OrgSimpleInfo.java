/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

/** 部门 */
@Data
public class OrgSimpleInfo {

    /** 部门编号 */
    private String num;

    /** 部门名称 */
    private String name;
}
