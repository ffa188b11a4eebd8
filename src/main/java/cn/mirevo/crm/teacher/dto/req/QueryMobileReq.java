/*
 * Paged filter by mobile and suspend status; it has no validation of its own.
 */
package cn.mirevo.crm.teacher.dto.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class QueryMobileReq {
    /**
     * 手机号
     */
    private String mobile;

    private Integer suspendStatus;

    private PageDto pageDto;

}
