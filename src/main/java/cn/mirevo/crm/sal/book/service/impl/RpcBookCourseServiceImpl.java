/*
 * Adapts the shared CRM book-course RPC contract to the local book-course service. Each call logs
 * its request as JSON, copies the request field by field into the local request type, and
 * delegates to the injected BookCourseService. The list call also maps each local row into the RPC
 * item type and wraps the rows with the paging object. No state is held beyond the injected
 * service, so calls are independent of each other.
 */
package cn.mirevo.crm.sal.book.service.impl;

import cn.mirevo.crm.common.service.CrmBookCourseService;
import cn.mirevo.crm.common.service.dto.req.BookCourseDateDto;
import cn.mirevo.crm.common.service.dto.req.CrmBookCourseAddReq;
import cn.mirevo.crm.common.service.dto.req.CrmBookCourseItemResp;
import cn.mirevo.crm.common.service.dto.req.CrmBookCourseListReqDto;
import cn.mirevo.crm.common.service.dto.resp.CrmBookCourseListResp;
import cn.mirevo.crm.sal.book.dto.BookCourseDate;
import cn.mirevo.crm.sal.book.dto.req.BookCourseAddReqDto;
import cn.mirevo.crm.sal.book.dto.req.BookCourseListReqDto;
import cn.mirevo.crm.sal.book.dto.resp.BookCourseListRespDto;
import cn.mirevo.crm.sal.book.service.BookCourseService;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class RpcBookCourseServiceImpl implements CrmBookCourseService {

    /**
     * Local service that does the real add and list work; this class only converts types around
     * it.
     */
    @Autowired
    private BookCourseService bookCourseService;

    /**
     * Adds a booking from the side panel; the request is converted first, so a null request fails
     * in conversion before the local service is reached.
     */
    @Override
    public void add(CrmBookCourseAddReq req) {
        log.info("侧边栏新增 约课详情：param:{}", JSON.toJSONString(req));
        BookCourseAddReqDto reqDto = convertRpcReqToLocalReq(req);
        bookCourseService.add(reqDto);
    }

    @Override
    public CrmBookCourseListResp list(CrmBookCourseListReqDto reqDto) {
        log.info("侧边栏查询约课详情：param: {}", JSON.toJSONString(reqDto));
        BookCourseListReqDto listReqDto = convertBookCourseList(reqDto);
        List<BookCourseListRespDto> list = bookCourseService.list(listReqDto);

        // Rows keep the order returned by the local list; an empty result gives an empty item
        // list, not null.
        List<CrmBookCourseItemResp> collect = list.stream().map(this::convertToRpcResp).collect(Collectors.toList());
        CrmBookCourseListResp resp = new CrmBookCourseListResp();
        resp.setBookCourseItemResps(collect);
        // The paging object is read back from the local request after the query has run, rather
        // than taken from the RPC request.
        resp.setPageDto(listReqDto.getPageDto());
        return resp;
    }

    /**
     * Copies the scalar booking fields one to one, then the two optional time lists; a null or
     * empty time list leaves the matching local field unset.
     */
    public BookCourseAddReqDto convertRpcReqToLocalReq(CrmBookCourseAddReq req) {
        BookCourseAddReqDto reqDto = new BookCourseAddReqDto();
        reqDto.setCourseType(req.getCourseType());
        reqDto.setLeadsNum(req.getLeadsNum());
        reqDto.setCourseId(req.getCourseId());
        reqDto.setCourseBookPattern(req.getCourseBookPattern());
        reqDto.setCourseBookType(req.getCourseBookType());
        reqDto.setCoursePrice(req.getCoursePrice());
        reqDto.setGradeId(req.getGradeId());
        reqDto.setSubjectId(req.getSubjectId());
        reqDto.setTeacherId(req.getTeacherId());
        reqDto.setCoursePrice(req.getCoursePrice());
        reqDto.setCourseId(req.getCourseId());
        // Circular times are a list of groups and the grouping is kept, so groups [[a, b], [c]]
        // become two local lists of sizes 2 and 1, each entry copying only start and end time. A
        // null inner group would throw.
        List<List<BookCourseDateDto>> circularBookTimes = req.getCircularBookTimes();
        if (CollectionUtils.isNotEmpty(circularBookTimes)) {
            List<List<BookCourseDate>> circularBookTimeList = circularBookTimes.stream().map(bookCourseDateReqs -> {
                List<BookCourseDate> bookCourseDates1 = Lists.newArrayList();
                bookCourseDateReqs.forEach(bookCourseDateReq -> {
                    BookCourseDate bookCourseDate = new BookCourseDate();
                    bookCourseDate.setStartTime(bookCourseDateReq.getStartTime());
                    bookCourseDate.setEndTime(bookCourseDateReq.getEndTime());
                    bookCourseDates1.add(bookCourseDate);
                });
                return bookCourseDates1;
            }).collect(Collectors.toList());
            reqDto.setCircularBookTimes(circularBookTimeList);
        }
        // Single booking times form one flat list, copied entry by entry in order, with start and
        // end time only.
        if (CollectionUtils.isNotEmpty(req.getBookCourseTimes())) {
            List<BookCourseDate> bookCourseDates = Lists.newArrayList();
            req.getBookCourseTimes().forEach(bookCourseDateReq -> {
                BookCourseDate bookCourseDate = new BookCourseDate();
                bookCourseDate.setStartTime(bookCourseDateReq.getStartTime());
                bookCourseDate.setEndTime(bookCourseDateReq.getEndTime());
                bookCourseDates.add(bookCourseDate);
            });
            reqDto.setBookCourseTimes(bookCourseDates);
        }
        return reqDto;
    }

    /**
     * Copies only the filters the RPC list request carries (effectiveness, type, end time, mobile,
     * warn status, customer number, attendance status) plus paging; any other local filter stays
     * unset.
     */
    public BookCourseListReqDto convertBookCourseList(CrmBookCourseListReqDto reqDto) {
        BookCourseListReqDto listReqDto = new BookCourseListReqDto();
        listReqDto.setCourseEffective(reqDto.getCourseEffective());
        listReqDto.setCourseType(reqDto.getCourseType());
        listReqDto.setBookCourseEndTime(reqDto.getBookCourseEndTime());
        listReqDto.setLeadsMobile(reqDto.getLeadsMobile());
        listReqDto.setWarnStatus(reqDto.getWarnStatus());
        listReqDto.setCustomerNum(reqDto.getCustomerNum());
        listReqDto.setAttendCourseStatus(reqDto.getAttendCourseStatus());
        listReqDto.setPageDto(reqDto.getPageDto());
        return listReqDto;
    }

    /**
     * Builds one RPC item per local row, copying the displayable fields by name.
     */
    public CrmBookCourseItemResp convertToRpcResp(BookCourseListRespDto respDto) {
        CrmBookCourseItemResp itemResp = new CrmBookCourseItemResp();
        itemResp.setId(respDto.getId());
        // Book course times, follow records and course info are all set to null, so RPC callers
        // never receive these nested details.
        itemResp.setBookCourseTimes(null);
        itemResp.setCourseTypeDesc(respDto.getCourseTypeDesc());
        itemResp.setGrade(respDto.getGrade());
        itemResp.setSubject(respDto.getSubject());
        itemResp.setLeadsName(respDto.getLeadsName());
        itemResp.setLeadsMobile(respDto.getLeadsMobile());
        itemResp.setTeacherName(respDto.getTeacherName());
        itemResp.setTeacherMobile(respDto.getTeacherMobile());
        itemResp.setAttendCourseStatus(respDto.getAttendCourseStatus());
        itemResp.setAttendCourseStatusDesc(respDto.getAttendCourseStatusDesc());
        itemResp.setCourseFollows(null);
        itemResp.setAbsentFlag(respDto.getAbsentFlag());
        itemResp.setAbsentFlagDesc(respDto.getAbsentFlagDesc());
        itemResp.setCoursePrice(respDto.getCoursePrice());
        itemResp.setBookCourseStageId(respDto.getBookCourseStageId());
        itemResp.setCurrentStageId(respDto.getCurrentStageId());
        itemResp.setBookCourseUserName(respDto.getBookCourseUserName());
        itemResp.setBookCourseNode(respDto.getBookCourseNode());
        itemResp.setCourseEffective(respDto.getCourseEffective());
        itemResp.setReviewStage(respDto.getReviewStage());
        itemResp.setReviewStageDesc(respDto.getReviewStageDesc());
        itemResp.setCourseInfo(null);
        itemResp.setBookCourseUserId(respDto.getBookCourseUserId());
        return itemResp;
    }
}
