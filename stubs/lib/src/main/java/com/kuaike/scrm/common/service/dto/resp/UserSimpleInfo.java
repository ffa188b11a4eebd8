/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

/** 成员 */
@Data
public class UserSimpleInfo {

    /** 成员id */
    private Long id;

    /** 成员编号 */
    private String num;

    /** 姓名 */
    private String name;


    /** 所在部门id */
    private Long nodeId;

    /** 所在部门名称 */
    private String nodeName;

    /** 企微成员id */
    private String weworkUserId;

    /** 是否已删除 */
    private Integer isDeleted;
}
