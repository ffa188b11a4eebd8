/** Stand-in for the maker's SCRM node info (com.kuaike.scrm); no caller reads any of its members. */
package com.kuaike.scrm.common.dto;

import lombok.Data;

/**
 * 组织节点信息
 */
@Data
public class NodeInfo {
}
