/*
 * Pairs one page of allocation log records with the paging data that describes it.
 */
package cn.mirevo.crm.sal.conf.service.dto.alloc;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.List;

@Data
public class SystemAllocLogResp {

    /**
     * 分配记录
     */
    private List<SystemAllocLogDto> list;


    /**
     * 分页
     */
    private PageDto pageDto;
}
