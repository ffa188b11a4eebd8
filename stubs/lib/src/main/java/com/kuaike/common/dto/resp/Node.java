/** Stand-in for the maker's organisation node (com.kuaike.common), written from how this code uses it. */
package com.kuaike.common.dto.resp;

import java.util.List;

import lombok.Data;

/**
 * 组织节点（部门）
 */
@Data
public class Node {

    private Long id;

    /** 上级节点id，根节点为 0 或 null */
    private Long pid;

    /** 节点编号 */
    private String num;

    private String name;

    /** 从根节点到本节点的节点id路径（含本节点） */
    private List<Long> ids;
}
