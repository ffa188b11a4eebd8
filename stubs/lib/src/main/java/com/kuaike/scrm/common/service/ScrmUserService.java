/** Stand-in for the maker's SCRM user (member) service (com.kuaike.scrm), answered from the scrm database of stubs/sql. */
package com.kuaike.scrm.common.service;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.ApiResult;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ScrmUserService {

    /** 成员(含已删除), 未知为null */
    UserSimpleInfo getById(Long userId);

    List<UserSimpleInfo> getUserInfoByIds(Collection<Long> userIds);

    List<UserSimpleInfo> getUserInfoByNums(Collection<String> nums);

    /** 成员编号 -> id, 未知为null */
    Long getIdByNum(String num);

    /** 成员编号对应的id */
    List<Long> getIdsByNums(Long bizId, Collection<String> nums);

    /** 成员编号 -> id, 未知的编号不在其中 */
    Map<String, Long> getIdByNums(Long bizId, Collection<String> nums);

    String getNumById(Long userId);

    /** 成员id -> 姓名 */
    Map<Long, String> getNameByIds(Collection<Long> userIds);

    /** 按成员唯一标识(编号、企微成员id或手机号)查未删除的成员id, 未知为null */
    Long getIdByIdentifier(Long bizId, String identifier);

    Long getUserIdByWeworkUserId(Long bizId, String weworkUserId);

    UserSimpleInfo getSimpleInfoByWeworkUserId(Long bizId, String weworkUserId);

    /** 成员id -> 企微成员id */
    Map<Long, String> getUserIdWeworkUserIdMap(Collection<Long> userIds);

    /** 添加了该企微联系人的企微成员id */
    List<String> getContactAddUser(Long bizId, String contactId);

    Set<Long> getUserIdsByName(Long bizId, String name);

    Set<Long> getUserIdsByMobile(Long bizId, String mobile);

    /** 部门下的成员id(含已删除) */
    Set<Long> queryIdsByNodeIds(Collection<Long> nodeIds);

    /** 部门下未删除的成员(分页), data 为 List&lt;UserSimpleInfo&gt; */
    ApiResult getPagedUserByNodeIdsAndPageDto(Long bizId, Collection<Long> nodeIds, PageDto pageDto);

    /** 指定的未删除成员(分页), data 为 List&lt;UserSimpleInfo&gt; */
    ApiResult getPagedUserByUserIdsAndPageDto(Long bizId, Collection<Long> userIds, PageDto pageDto);
}
