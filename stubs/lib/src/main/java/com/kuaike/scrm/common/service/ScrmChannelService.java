/** Stand-in for the maker's SCRM channel service (com.kuaike.scrm): 客户来源渠道, answered from the scrm database of stubs/sql. */
package com.kuaike.scrm.common.service;

import com.kuaike.scrm.common.service.dto.resp.ChannelDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ScrmChannelService {

    ChannelDto getById(Long bizId, Long channelId);

    List<ChannelDto> getByIds(Long bizId, Collection<Long> channelIds);

    ChannelDto getByNum(Long bizId, String num);

    ChannelDto getByName(Long bizId, String name);

    /** 按来源标识(如家有学霸注册)查询渠道 */
    ChannelDto getBySourceKey(Long bizId, String sourceKey);

    /** 按来源系统里的渠道名称查询渠道 */
    ChannelDto getBySourceName(Long bizId, String sourceName);

    /** 渠道编号 -> id */
    Map<String, Long> getIdByNums(Long bizId, Collection<String> nums);

    /** 渠道id -> 名称 */
    Map<Long, String> getNameByIds(Long bizId, Collection<Long> channelIds);

    /** 渠道id -> 编号 */
    Map<Long, String> getNumByIds(Long bizId, Collection<Long> channelIds);
}
