/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

/** 部门及其父部门 */
@Data
public class NodeSimpleInfoRespDto {

    /** 部门id */
    private Long nodeId;

    /** 父部门id, 根部门为0 */
    private Long pNodeId;

    /** 父部门是否根部门 */
    private Boolean pNodeIsRoot;
}
