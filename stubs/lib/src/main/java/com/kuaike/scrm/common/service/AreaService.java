/** Stand-in for the maker's SCRM area service (com.kuaike.scrm): 省市区与手机号段, answered from the scrm database of stubs/sql. */
package com.kuaike.scrm.common.service;

import com.kuaike.scrm.common.service.dto.resp.AreaDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface AreaService {

    /** 全部地区: 地区编码 -> 地区 */
    Map<String, AreaDto> getAll();

    /** 全部省份 */
    List<AreaDto> getProvince();

    /** 地区名称, 未知编码为null */
    String getName(String areaId);

    /** 地区名称: 编码 -> 名称 */
    Map<String, String> getNames(Collection<String> areaIds);

    /** 地区全称(省/市/区) */
    String getFullName(String areaId);

    /** 地区全称: 编码 -> 全称 */
    Map<String, String> getFullNames(Collection<String> areaIds);

    /** 所在省份编码 */
    String getProvinceId(String areaId);

    /** 地区及其所有下级的编码 */
    List<String> getChildrenIds(String areaId, boolean includeSelf);

    /** 各地区的直接下级编码: 编码 -> 下级编码 */
    Map<String, List<String>> getDirectChildrenIds(Collection<String> areaIds, boolean includeSelf);

    /** child 是否 parent 的下级地区 */
    boolean isChild(String parentId, String childId);

    /** 地区编码的有效前缀(省2位, 市4位), 供前缀匹配下级地区 */
    String getPrefix(String areaId);

    /** 手机号的号段(前7位), 不是手机号为null */
    String getMobileSegment(String mobile);

    /** 手机号或号段所属地区编码, 未知为null */
    String getIdByMobile(String mobileOrSegment);
}
