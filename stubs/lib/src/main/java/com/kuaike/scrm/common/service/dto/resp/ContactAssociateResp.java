/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import java.util.List;
import lombok.Data;

/** 客户关联的企微联系人 */
@Data
public class ContactAssociateResp {

    /** 联系人id */
    private String contactId;

    /** 联系人名称 */
    private String name;

    /** 添加了该联系人的企微成员 */
    private List<WeworkUserAssociateDto> weworkUsers;
}
