package cn.mirevo.crm.sal.stat.dto.resp;

import lombok.Data;

import java.util.Map;

/**
 * 成员新增客户的方式统计(成员ID -> 数量)
 */
@Data
public class OpCustomerResp {

    /**
     * 公海绑定
     */
    private Map<Long, Long> pubOpType;

    /**
     * 直接新增或导入
     */
    private Map<Long, Long> priOpType;

    /**
     * 自动分配
     */
    private Map<Long, Long> allocOpType;
}
