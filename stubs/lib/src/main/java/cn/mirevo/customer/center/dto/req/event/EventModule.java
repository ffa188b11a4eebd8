/** Stand-in for the maker's customer center (cn.mirevo.customer.center): module a customer event came from; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req.event;

import lombok.Data;

import java.io.Serializable;

/**
 * 事件来源模块
 */
@Data
public class EventModule implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 渠道id */
    private Long channelId;

    /** 模块类型, 见 ModuleType */
    private String type;
}
