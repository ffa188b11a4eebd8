/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.service.dto.resp.CallRecordDto;
import java.util.List;
import lombok.Data;

/** 通话记录分页结果 */
@Data
public class AppCallRespDto {

    /** 分页 */
    private PageDto pageDto;

    /** 通话记录 */
    private List<CallRecordDto> callRecordDtoList;
}
