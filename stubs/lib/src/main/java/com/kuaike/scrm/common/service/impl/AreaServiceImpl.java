/**
 * Stand-in for the maker's SCRM area service (com.kuaike.scrm): answers from scrm.area (省市区树, 行政区划编码) and
 * scrm.mobile_segment (手机号段 -> 地区) of stubs/sql/scrm.sql.
 */
package com.kuaike.scrm.common.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.dto.resp.AreaDto;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Service
public class AreaServiceImpl implements AreaService {

    /** 全称各级之间的分隔符 */
    private static final String SEPARATOR = "/";

    private final JdbcTemplate jdbcTemplate;

    public AreaServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /** 一个地区及其上级 */
    private static class Area {
        String id;
        String parentId;
        String name;
        int level;
    }

    /** 全部地区(表很小, 每次整表读出) */
    private Map<String, Area> loadAll() {
        Map<String, Area> areas = new LinkedHashMap<>();
        jdbcTemplate.query("SELECT id, parent_id, name, level FROM scrm.area ORDER BY id", rs -> {
            Area area = new Area();
            area.id = rs.getString("id");
            area.parentId = rs.getString("parent_id");
            area.name = rs.getString("name");
            area.level = rs.getInt("level");
            areas.put(area.id, area);
        });
        return areas;
    }

    private static AreaDto toDto(Area area) {
        AreaDto dto = new AreaDto();
        dto.setId(area.id);
        dto.setName(area.name);
        dto.setLevel(area.level);
        return dto;
    }

    /** 从省到该地区的路径, 未知地区为空 */
    private static List<Area> path(Map<String, Area> areas, String areaId) {
        List<Area> path = Lists.newArrayList();
        Area area = areaId == null ? null : areas.get(areaId);
        while (area != null && path.size() <= areas.size()) {
            path.add(0, area);
            area = area.parentId == null ? null : areas.get(area.parentId);
        }
        return path;
    }

    private static String fullName(Map<String, Area> areas, String areaId) {
        List<Area> path = path(areas, areaId);
        if (path.isEmpty()) {
            return null;
        }
        return StringUtils.join(path.stream().map(a -> a.name).toArray(), SEPARATOR);
    }

    @Override
    public Map<String, AreaDto> getAll() {
        Map<String, AreaDto> result = new LinkedHashMap<>();
        loadAll().values().forEach(area -> result.put(area.id, toDto(area)));
        return result;
    }

    @Override
    public List<AreaDto> getProvince() {
        List<AreaDto> result = Lists.newArrayList();
        loadAll().values().stream().filter(area -> area.level == 1).forEach(area -> result.add(toDto(area)));
        return result;
    }

    @Override
    public String getName(String areaId) {
        Area area = areaId == null ? null : loadAll().get(areaId);
        return area == null ? null : area.name;
    }

    @Override
    public Map<String, String> getNames(Collection<String> areaIds) {
        Map<String, String> result = Maps.newHashMap();
        if (areaIds == null || areaIds.isEmpty()) {
            return result;
        }
        Map<String, Area> areas = loadAll();
        for (String areaId : areaIds) {
            Area area = areaId == null ? null : areas.get(areaId);
            if (area != null) {
                result.put(areaId, area.name);
            }
        }
        return result;
    }

    @Override
    public String getFullName(String areaId) {
        return fullName(loadAll(), areaId);
    }

    @Override
    public Map<String, String> getFullNames(Collection<String> areaIds) {
        Map<String, String> result = Maps.newHashMap();
        if (areaIds == null || areaIds.isEmpty()) {
            return result;
        }
        Map<String, Area> areas = loadAll();
        for (String areaId : areaIds) {
            String name = fullName(areas, areaId);
            if (name != null) {
                result.put(areaId, name);
            }
        }
        return result;
    }

    @Override
    public String getProvinceId(String areaId) {
        List<Area> path = path(loadAll(), areaId);
        return path.isEmpty() ? null : path.get(0).id;
    }

    @Override
    public List<String> getChildrenIds(String areaId, boolean includeSelf) {
        List<String> result = Lists.newArrayList();
        Map<String, Area> areas = loadAll();
        if (areaId == null || !areas.containsKey(areaId)) {
            return result;
        }
        if (includeSelf) {
            result.add(areaId);
        }
        Deque<String> queue = new ArrayDeque<>();
        queue.add(areaId);
        while (!queue.isEmpty()) {
            String parentId = queue.poll();
            for (Area area : areas.values()) {
                if (parentId.equals(area.parentId) && !result.contains(area.id)) {
                    result.add(area.id);
                    queue.add(area.id);
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, List<String>> getDirectChildrenIds(Collection<String> areaIds, boolean includeSelf) {
        Map<String, List<String>> result = Maps.newHashMap();
        if (areaIds == null || areaIds.isEmpty()) {
            return result;
        }
        Map<String, Area> areas = loadAll();
        for (String areaId : areaIds) {
            if (areaId == null || !areas.containsKey(areaId)) {
                continue;
            }
            List<String> ids = Lists.newArrayList();
            if (includeSelf) {
                ids.add(areaId);
            }
            areas.values().stream().filter(area -> areaId.equals(area.parentId)).forEach(area -> ids.add(area.id));
            result.put(areaId, ids);
        }
        return result;
    }

    @Override
    public boolean isChild(String parentId, String childId) {
        if (parentId == null || childId == null || parentId.equals(childId)) {
            return false;
        }
        return path(loadAll(), childId).stream().anyMatch(area -> parentId.equals(area.id));
    }

    @Override
    public String getPrefix(String areaId) {
        if (areaId == null) {
            return null;
        }
        Area area = loadAll().get(areaId);
        if (area == null) {
            // 未知编码按原样匹配
            return areaId;
        }
        if (area.level == 1 && areaId.length() >= 2) {
            return areaId.substring(0, 2);
        }
        if (area.level == 2 && areaId.length() >= 4) {
            return areaId.substring(0, 4);
        }
        return areaId;
    }

    @Override
    public String getMobileSegment(String mobile) {
        if (mobile == null) {
            return null;
        }
        String digits = mobile.replaceAll("\\D", "");
        if (digits.length() == 13 && digits.startsWith("86")) {
            digits = digits.substring(2);
        }
        if (digits.length() != 11 || digits.charAt(0) != '1') {
            return null;
        }
        return digits.substring(0, 7);
    }

    @Override
    public String getIdByMobile(String mobileOrSegment) {
        if (mobileOrSegment == null) {
            return null;
        }
        String segment = mobileOrSegment.replaceAll("\\D", "");
        if (segment.length() != 7) {
            segment = getMobileSegment(mobileOrSegment);
        }
        if (segment == null) {
            return null;
        }
        List<String> ids = jdbcTemplate.queryForList("SELECT area_id FROM scrm.mobile_segment WHERE segment = ?", String.class, segment);
        return ids.stream().filter(Objects::nonNull).findFirst().orElse(null);
    }
}
