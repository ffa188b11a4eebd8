/** Stand-in for the maker's SCRM contact service (com.kuaike.scrm): 企微联系人, answered from the scrm database of stubs/sql. */
package com.kuaike.scrm.common.service;

import com.kuaike.scrm.common.service.dto.req.ScrmContactReq;
import com.kuaike.scrm.common.service.dto.req.ScrmMarkWeworkTagReqDto;
import com.kuaike.scrm.common.service.dto.resp.ContactAssociateResp;
import com.kuaike.scrm.common.service.dto.resp.WeworkContactResp;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface ScrmContactService {

    /** 企业下手机号对应的企微联系人 */
    List<WeworkContactResp> search(String corpId, Collection<String> mobiles);

    /** 联系人及添加了它的成员, 未知联系人为null */
    WeworkContactResp searchContactRelation(ScrmContactReq req);

    /** 客户(编号或手机号)关联的企微联系人及添加了它们的企微成员 */
    List<ContactAssociateResp> queryContactAssociate(String corpId, String customerNum, List<String> mobiles);

    /** 给企微联系人打标签 */
    void markWeworkTag(ScrmMarkWeworkTagReqDto req);

    /** 商户下已是企微联系人的手机号 */
    Set<String> selectMobilesByBizIdAndMobiles(Long bizId, Collection<String> mobiles);
}
