/** Stand-in for the maker's SCRM organisation (department tree) service (com.kuaike.scrm), answered from the scrm database of stubs/sql. */
package com.kuaike.scrm.common.service;

import com.kuaike.common.dto.resp.Node;
import com.kuaike.scrm.common.service.dto.resp.NodeSimpleInfoRespDto;
import com.kuaike.scrm.common.service.dto.resp.OrgSimpleInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface NodeService {

    /** 根部门id */
    Long getRootNodeId(Long bizId);

    /** 部门编号 -> id, 未知为null */
    Long getIdByNum(Long bizId, String num);

    /** 部门编号 -> id */
    Map<String, Long> getIdByNums(Long bizId, Collection<String> nums);

    /** 部门id -> 编号 */
    String getNumById(Long bizId, Long nodeId);

    /** 部门id -> 编号 */
    Map<Long, String> getNumByIds(Long bizId, Collection<Long> nodeIds);

    /** 部门id -> 名称 */
    Map<Long, String> getNameByIds(Long bizId, Collection<Long> nodeIds);

    /** 部门id -> 全称(根/.../部门) */
    Map<Long, String> getFullNameByIds(Long bizId, Collection<Long> nodeIds);

    /** 部门名称 */
    String getOrgNameById(Long bizId, Long nodeId);

    /** 部门id -> 从根到该部门的各级名称 */
    Map<Long, List<String>> getOrgNameWithParentNames(Long bizId, Collection<Long> nodeIds);

    /** 部门编号与名称 */
    OrgSimpleInfo getOrgSimpleInfoByBizIdAndDeptId(Long bizId, Long nodeId);

    /** 部门(含从根到自身的id链) */
    Node getNode(Long nodeId, Long bizId);

    /** 部门id -> 部门 */
    Map<Long, Node> getNodeByIds(Collection<Long> nodeIds, Long bizId);

    /** 商户全部部门: id -> 部门 */
    Map<Long, Node> getNodeMap(Long bizId);

    /** 各部门及其父部门 */
    List<NodeSimpleInfoRespDto> getNodeIdWithParentNodeIds(Long bizId, Collection<Long> nodeIds);

    /** 部门自身及全部下级部门id */
    Set<Long> getPosterityIds(Long nodeId, Long bizId);

    /** 各部门自身及全部下级部门id */
    Set<Long> getPosterityIds(Collection<Long> nodeIds, Long bizId);
}
