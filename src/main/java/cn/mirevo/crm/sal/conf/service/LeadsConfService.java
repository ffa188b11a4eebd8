/*
 * Declares corporation-scoped lead field configuration across the system, BU and extend layers
 * that the existing comments name. Listing methods split results by layer, by enabled state and by
 * product line, which is given either as a number string or as a Long id. Writes add, modify,
 * reorder and delete entries. Searchable configs and the LeadsConfig entities needing tag groups
 * are fetched per product line.
 */
package cn.mirevo.crm.sal.conf.service;

import cn.mirevo.crm.common.dto.conf.LeadsConfBaseDto;
import cn.mirevo.crm.common.dto.conf.LeadsConfDto;
import cn.mirevo.crm.dal.config.entity.LeadsConfig;
import cn.mirevo.crm.sal.conf.service.dto.SearchableReq;
import cn.mirevo.crm.sal.conf.service.dto.SearchableResp;

import java.util.List;

public interface LeadsConfService {

    // 所有的已经定义好的类型（无论是否启用）
    // include sys, BU, extend
    List<LeadsConfDto> listAll(Long corpId);

    // 所有的已经定义好的类型（无论是否启用）
    List<LeadsConfDto> listAll(Long corpId, String productLineNum);

    // 系统层所有的初始化数据
    List<LeadsConfDto> listAllBase(Long corpId);

    // 获取products定义的所有的BU层自己的类型
    List<LeadsConfDto> listAllBu(Long corpId, String productLineNum);

    // 获取corp定义的所有的BU层自己的类型
    List<LeadsConfDto> listAllBu(Long corpId);

    List<LeadsConfDto> listAllSys(Long corpId);

	List<LeadsConfBaseDto> listAllEnable(Long corpId, String productLineNum);

	List<LeadsConfBaseDto> listAllEnable(Long corpId, Long productLineId);

    List<LeadsConfBaseDto> listEnableSys(Long corpId);

    List<LeadsConfBaseDto> listUnEnableSys(Long corpId);

    List<LeadsConfBaseDto> listEnableExtend(Long corpId, String productLineNum);

    List<LeadsConfBaseDto> listEnableBu(Long corpId, Long productLineId);

    List<LeadsConfBaseDto> listUnEnableExtend(Long corpId, Long productLineId);

    String add(Long corpId, LeadsConfDto confDto);

    String mod(Long corpId, LeadsConfDto confDto);

    void sort(Long corpId, Integer type, List<String> ids);

    /**
     * Deletion takes only the config id and no corpId, unlike every other write here.
     */
    void delete(String id);

    /**
     * init takes no arguments, so it is not scoped to any corporation.
     */
    void init();

    /**
     * 根据 产品线ID 获取所有的 【可搜索配置】
     * @param req SearchableReq
     * @return List<SearchableResp>
     */
    List<SearchableResp> getSearchable(final SearchableReq req);

    List<LeadsConfig> getAllNeedMakeTagGroupConfigs(Long corpId, Long productLineId);
}
