/** Stand-in for the maker's customer center (cn.mirevo.customer.center): content of a customer event; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req.event;

import lombok.Data;

import java.io.Serializable;

/**
 * 客户事件内容
 */
@Data
public class EventData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 手机号 */
    private String mobile;

    /** 姓名 */
    private String name;

    /** 是否之前不存在的手机号 */
    private boolean newMobile;

    /** 来源模块 */
    private EventModule module;
}
