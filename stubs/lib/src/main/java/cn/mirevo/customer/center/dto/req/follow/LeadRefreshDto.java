/** Stand-in for the maker's customer center (cn.mirevo.customer.center): lead refresh in a follow record (same JSON as the CRM RefreshDto); written from how this code uses it. */
package cn.mirevo.customer.center.dto.req.follow;

import cn.mirevo.customer.center.dto.req.IdAndNameDto;

import lombok.Data;

import java.io.Serializable;

/**
 * 线索刷新
 */
@Data
public class LeadRefreshDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 刷新渠道 */
    private IdAndNameDto channel;

    /** 刷新内容 */
    private String refreshContent;
}
