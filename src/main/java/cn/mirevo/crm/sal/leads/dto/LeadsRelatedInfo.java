/*
 * Holds one page of raw leads plus id-keyed lookup maps (string-keyed for areas) that a caller
 * fills and reads; Lombok generates accessors and both constructors.
 */
package cn.mirevo.crm.sal.leads.dto;

import cn.mirevo.crm.common.dto.conf.ProductLineDto;
import cn.mirevo.crm.dal.leads.entity.LeadsFollowRecord;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;

import com.github.pagehelper.Page;
import com.google.common.collect.Maps;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LeadsRelatedInfo {
    private Page<RawLeadsLib> leads;
    /**
     * Each map starts empty under the no-args constructor, so lookups on it need no null check;
     * the all-args constructor replaces them with whatever is passed, null included.
     */
    private Map<String, String> areaMap = Maps.newHashMap();
    private Map<Long, ProductLineDto> productLineMap = Maps.newHashMap();
    private Map<Long, String> channelMap = Maps.newHashMap();
    private Map<Long, String> taskMap = Maps.newHashMap();
    private Map<Long, List<String>> leadTagMap = Maps.newHashMap();
    private Map<Long, LeadsFollowRecord> leadsFollowRecordMap = Maps.newHashMap();
    private Map<Long, String> userMap = Maps.newHashMap();
    private Map<Long, String> deptMap = Maps.newHashMap();
    /** 线索id和编号map */
    private Map<Long, String> leadsId2NumMap = Maps.newHashMap();
    private Map<Long, String> allocByIdDeptMap = Maps.newHashMap();
}
