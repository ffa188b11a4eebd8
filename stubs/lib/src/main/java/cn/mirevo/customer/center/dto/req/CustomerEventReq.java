/** Stand-in for the maker's customer center (cn.mirevo.customer.center): request to record an event of a customer; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req;

import cn.mirevo.customer.center.dto.req.event.EventData;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Date;

/**
 * 记录客户事件
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CustomerEventReq extends BaseReq {

    private static final long serialVersionUID = 1L;

    /** 事件类型, 见 EventType */
    private String eventType;

    /** 事件内容 */
    private EventData eventData;

    /** 事件时间 */
    private Date eventTime;
}
