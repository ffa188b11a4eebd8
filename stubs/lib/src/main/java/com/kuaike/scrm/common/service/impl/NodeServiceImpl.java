/**
 * Stand-in for the maker's SCRM organisation service (com.kuaike.scrm): answers from the department tree scrm.node
 * (id, parent_id, num, name per biz; the root has parent_id 0) of stubs/sql/scrm.sql.
 */
package com.kuaike.scrm.common.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.dto.resp.Node;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.dto.resp.NodeSimpleInfoRespDto;
import com.kuaike.scrm.common.service.dto.resp.OrgSimpleInfo;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@Service
public class NodeServiceImpl implements NodeService {

    /** 全称各级之间的分隔符 */
    private static final String SEPARATOR = "/";

    private final JdbcTemplate jdbcTemplate;

    public NodeServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /** 一个部门 */
    private static class Dept {
        long id;
        long parentId;
        String num;
        String name;
    }

    /** 商户的全部部门(表很小, 每次整表读出) */
    private Map<Long, Dept> loadAll(Long bizId) {
        Map<Long, Dept> depts = new LinkedHashMap<>();
        if (bizId == null) {
            return depts;
        }
        jdbcTemplate.query("SELECT id, parent_id, num, name FROM scrm.node WHERE biz_id = ? ORDER BY id", rs -> {
            Dept dept = new Dept();
            dept.id = rs.getLong("id");
            dept.parentId = rs.getLong("parent_id");
            dept.num = rs.getString("num");
            dept.name = rs.getString("name");
            depts.put(dept.id, dept);
        }, bizId);
        return depts;
    }

    /** 从根到该部门的路径, 未知部门为空 */
    private static List<Dept> path(Map<Long, Dept> depts, Long nodeId) {
        List<Dept> path = Lists.newArrayList();
        Dept dept = nodeId == null ? null : depts.get(nodeId);
        while (dept != null && path.size() <= depts.size()) {
            path.add(0, dept);
            dept = dept.parentId == 0 ? null : depts.get(dept.parentId);
        }
        return path;
    }

    private static Node toNode(Map<Long, Dept> depts, Dept dept) {
        Node node = new Node();
        node.setId(dept.id);
        node.setPid(dept.parentId);
        node.setNum(dept.num);
        node.setName(dept.name);
        node.setIds(path(depts, dept.id).stream().map(d -> d.id).collect(Collectors.toList()));
        return node;
    }

    @Override
    public Long getRootNodeId(Long bizId) {
        return loadAll(bizId).values().stream().filter(d -> d.parentId == 0).map(d -> d.id).findFirst().orElse(null);
    }

    @Override
    public Long getIdByNum(Long bizId, String num) {
        if (StringUtils.isBlank(num)) {
            return null;
        }
        return loadAll(bizId).values().stream().filter(d -> num.equals(d.num)).map(d -> d.id).findFirst().orElse(null);
    }

    @Override
    public Map<String, Long> getIdByNums(Long bizId, Collection<String> nums) {
        Map<String, Long> result = Maps.newHashMap();
        if (nums == null || nums.isEmpty()) {
            return result;
        }
        for (Dept dept : loadAll(bizId).values()) {
            if (nums.contains(dept.num)) {
                result.put(dept.num, dept.id);
            }
        }
        return result;
    }

    @Override
    public String getNumById(Long bizId, Long nodeId) {
        Dept dept = nodeId == null ? null : loadAll(bizId).get(nodeId);
        return dept == null ? null : dept.num;
    }

    @Override
    public Map<Long, String> getNumByIds(Long bizId, Collection<Long> nodeIds) {
        return collect(bizId, nodeIds, (depts, dept) -> dept.num);
    }

    @Override
    public Map<Long, String> getNameByIds(Long bizId, Collection<Long> nodeIds) {
        return collect(bizId, nodeIds, (depts, dept) -> dept.name);
    }

    @Override
    public Map<Long, String> getFullNameByIds(Long bizId, Collection<Long> nodeIds) {
        return collect(bizId, nodeIds, (depts, dept) ->
                StringUtils.join(path(depts, dept.id).stream().map(d -> d.name).toArray(), SEPARATOR));
    }

    @Override
    public String getOrgNameById(Long bizId, Long nodeId) {
        Dept dept = nodeId == null ? null : loadAll(bizId).get(nodeId);
        return dept == null ? null : dept.name;
    }

    @Override
    public Map<Long, List<String>> getOrgNameWithParentNames(Long bizId, Collection<Long> nodeIds) {
        return collect(bizId, nodeIds, (depts, dept) ->
                path(depts, dept.id).stream().map(d -> d.name).collect(Collectors.toList()));
    }

    @Override
    public OrgSimpleInfo getOrgSimpleInfoByBizIdAndDeptId(Long bizId, Long nodeId) {
        Dept dept = nodeId == null ? null : loadAll(bizId).get(nodeId);
        if (dept == null) {
            return null;
        }
        OrgSimpleInfo info = new OrgSimpleInfo();
        info.setNum(dept.num);
        info.setName(dept.name);
        return info;
    }

    @Override
    public Node getNode(Long nodeId, Long bizId) {
        Map<Long, Dept> depts = loadAll(bizId);
        Dept dept = nodeId == null ? null : depts.get(nodeId);
        return dept == null ? null : toNode(depts, dept);
    }

    @Override
    public Map<Long, Node> getNodeByIds(Collection<Long> nodeIds, Long bizId) {
        return collect(bizId, nodeIds, NodeServiceImpl::toNode);
    }

    @Override
    public Map<Long, Node> getNodeMap(Long bizId) {
        Map<Long, Dept> depts = loadAll(bizId);
        Map<Long, Node> result = Maps.newHashMap();
        depts.values().forEach(dept -> result.put(dept.id, toNode(depts, dept)));
        return result;
    }

    @Override
    public List<NodeSimpleInfoRespDto> getNodeIdWithParentNodeIds(Long bizId, Collection<Long> nodeIds) {
        List<NodeSimpleInfoRespDto> result = Lists.newArrayList();
        if (nodeIds == null || nodeIds.isEmpty()) {
            return result;
        }
        Map<Long, Dept> depts = loadAll(bizId);
        for (Long nodeId : Sets.newLinkedHashSet(nodeIds)) {
            Dept dept = nodeId == null ? null : depts.get(nodeId);
            if (dept == null) {
                continue;
            }
            Dept parent = depts.get(dept.parentId);
            NodeSimpleInfoRespDto dto = new NodeSimpleInfoRespDto();
            dto.setNodeId(dept.id);
            dto.setPNodeId(dept.parentId);
            dto.setPNodeIsRoot(parent != null && parent.parentId == 0);
            result.add(dto);
        }
        return result;
    }

    @Override
    public Set<Long> getPosterityIds(Long nodeId, Long bizId) {
        return getPosterityIds(nodeId == null ? Collections.emptyList() : Collections.singletonList(nodeId), bizId);
    }

    @Override
    public Set<Long> getPosterityIds(Collection<Long> nodeIds, Long bizId) {
        Set<Long> result = Sets.newHashSet();
        if (nodeIds == null || nodeIds.isEmpty()) {
            return result;
        }
        Map<Long, Dept> depts = loadAll(bizId);
        Deque<Long> queue = new ArrayDeque<>();
        for (Long nodeId : nodeIds) {
            if (nodeId != null && depts.containsKey(nodeId) && result.add(nodeId)) {
                queue.add(nodeId);
            }
        }
        while (!queue.isEmpty()) {
            long parentId = queue.poll();
            for (Dept dept : depts.values()) {
                if (dept.parentId == parentId && result.add(dept.id)) {
                    queue.add(dept.id);
                }
            }
        }
        return result;
    }

    /** 对已知的部门id取值 */
    private <T> Map<Long, T> collect(Long bizId, Collection<Long> nodeIds, DeptValue<T> value) {
        Map<Long, T> result = Maps.newHashMap();
        if (nodeIds == null || nodeIds.isEmpty()) {
            return result;
        }
        Map<Long, Dept> depts = loadAll(bizId);
        for (Long nodeId : nodeIds) {
            Dept dept = nodeId == null ? null : depts.get(nodeId);
            if (dept != null) {
                result.put(nodeId, value.of(depts, dept));
            }
        }
        return result;
    }

    private interface DeptValue<T> {
        T of(Map<Long, Dept> depts, Dept dept);
    }
}
