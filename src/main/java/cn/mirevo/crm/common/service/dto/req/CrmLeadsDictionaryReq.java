/*
 * Serializable request with Lombok @Data accessors that selects lead dictionary entries by corpId
 * and product line.
 */
package cn.mirevo.crm.common.service.dto.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 根据条件(corpId、productLineId、isSystem、isBusiness)从范围(isSystem=0的纷享 or isSystem=1的SaaS)获取对应业务类型列表
 */
@Data
public class CrmLeadsDictionaryReq implements Serializable {

    /**
     * The two flags below are Boolean wrappers, so each may be null as well as true or false.
     */
    private String corpId;
    /**
     * 产品线Id-绑定产品线id
     */
    private Long productLineId;

    /**
     * 是否系统,isSystem = false（0表示的是纷享销客的字典，isSystem = true（1）表示的是saas平台的自定义字典
     */
    private Boolean isSystem;

    /**
     * 是否分配可用-isBusiness（1） = true表示的分配可用，isBusiness = false（0）表示汇通可查
     */
    private Boolean isBusiness;
}
