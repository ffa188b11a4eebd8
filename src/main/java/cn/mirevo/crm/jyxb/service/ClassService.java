/*
 * Declares one operation that turns a class-record request into a list of class-record responses.
 */
package cn.mirevo.crm.jyxb.service;

import cn.mirevo.crm.jyxb.dto.req.ClassRecordReq;
import cn.mirevo.crm.jyxb.dto.resp.ClassRecordResp;

import java.util.List;

public interface ClassService {
    /**
     * 上课记录
     */
    List<ClassRecordResp> classRecord(ClassRecordReq req);
}
