/*
 * Global search output: one page of CrmGlobalSearchResultDto rows, plus the PageDto that carries
 * the paging state.
 */
package cn.mirevo.crm.common.service.dto.req.global;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 全局搜索结果
 */
@Data
public class CrmGlobalSearchResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 结果列表
     */
    private List<CrmGlobalSearchResultDto> crmGlobalSearchResultDto;

    /**
     * 分页
     */
    private PageDto pageDto;
}
