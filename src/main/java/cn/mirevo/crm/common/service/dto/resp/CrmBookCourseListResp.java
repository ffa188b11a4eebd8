/*
 * Returns one page of booked-course list results, pairing the item list with the PageDto that
 * describes that page.
 */
package cn.mirevo.crm.common.service.dto.resp;

import cn.mirevo.crm.common.service.dto.req.CrmBookCourseItemResp;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

@Data
@EqualsAndHashCode
@ToString
public class CrmBookCourseListResp implements Serializable {
    /**
     * Items use CrmBookCourseItemResp, imported from the req package.
     */
    private List<CrmBookCourseItemResp> bookCourseItemResps;
    private PageDto pageDto;
}
