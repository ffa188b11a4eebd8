/** Stand-in for the maker's SCRM logged-in user (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 当前登录用户
 */
@Data
public class CurrentUserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 用户id */
    private Long id;

    /** 姓名 */
    private String name;

    /** 企业微信 userId */
    private String weworkUserId;

    /** 商户id */
    private Long bizId;

    /** 企业微信 corpId */
    private String corpId;

    /** 所在部门id */
    private Long userNodeId;

    /** 查询用的部门id范围 */
    private List<Long> nodeIds;

    /** 当前角色 */
    private UserRoleRespDto curRole;
}
