package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmBookCourseAddReq;
import cn.mirevo.crm.common.service.dto.req.CrmBookCourseListReqDto;
import cn.mirevo.crm.common.service.dto.resp.CrmBookCourseListResp;

/**
 * <p>
 *  crm预约直播，直播复用
 * </p>
 */
public interface CrmBookCourseService  {

    /**
     * 新增直播预约
     */
    void add(CrmBookCourseAddReq req);

    /**
     * 预约直播列表
     */
    CrmBookCourseListResp list(CrmBookCourseListReqDto bookCourseListReqDto);
}
