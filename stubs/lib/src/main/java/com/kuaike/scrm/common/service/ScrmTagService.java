/** Stand-in for the maker's SCRM tag service (com.kuaike.scrm): 企微标签, answered from the scrm database of stubs/sql. */
package com.kuaike.scrm.common.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ScrmTagService {

    /** 标签id -> 名称 */
    Map<String, String> getNameByIds(String corpId, Collection<String> tagIds);

    /** 标签组下该名称的标签id, 没有则新建 */
    String getTagIdByNames(Long bizId, String groupName, String tagName);

    /** 给企微联系人加/去标签 */
    void attachTagByContactId(Long bizId, String contactId, List<String> addTagIds, List<String> removeTagIds);
}
