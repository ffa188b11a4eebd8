/** Stand-in for the maker's customer center (cn.mirevo.customer.center): binding/release in a follow record (same JSON as the CRM TransDto); written from how this code uses it. */
package cn.mirevo.customer.center.dto.req.follow;

import cn.mirevo.customer.center.dto.req.IdAndNameDto;

import lombok.Data;

import java.io.Serializable;

/**
 * 绑定释放
 */
@Data
public class LeadTransferDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 操作类型 */
    private String op;

    /** 释放原因 */
    private String releaseReason;

    /** 任务名称 */
    private String taskName;

    /** 释放源 */
    private IdAndNameDto releaseFrom;

    /** 绑定目标 */
    private IdAndNameDto bindTo;

    /** 绑定或者释放人 */
    private IdAndNameDto opUser;
}
