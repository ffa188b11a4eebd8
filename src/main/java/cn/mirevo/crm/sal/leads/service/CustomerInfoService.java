/*
 * Service contract for one customer's detail page: follow lists, business data, bindings, and
 * edits to business fields, tags, stage and contact mobile. Of the writes, only modContactMobile
 * returns a value, a String.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.common.dto.follow.FollowContentRespDto;
import cn.mirevo.crm.common.dto.follow.FollowListReqDto;
import cn.mirevo.crm.common.dto.follow.FollowRespDto;
import cn.mirevo.crm.common.dto.thead.THeadCelDto;
import cn.mirevo.crm.sal.follow.dto.FollowReqDto;
import cn.mirevo.crm.sal.leads.dto.SimpleBindInfo;
import cn.mirevo.crm.sal.leads.dto.req.CustomerNumReq;
import cn.mirevo.crm.sal.leads.dto.resp.LeadsBaseInfo;
import cn.mirevo.crm.sal.leads.dto.resp.LeadsBusinessInfo;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;

import java.util.List;

public interface CustomerInfoService {

    List<FollowRespDto> followList(FollowListReqDto reqDto);

    List<FollowContentRespDto> followContentList(FollowListReqDto reqDto);

    /**
     * businessMod takes LeadsBaseInfo, whose businessInfo map and getCustomFieldAndVal carry the
     * submitted business fields.
     */
    void businessMod(LeadsBaseInfo leadsBaseInfo);

    List<THeadCelDto> businessHeader(CustomerNumReq params);

    LeadsBusinessInfo businessInfo(CustomerNumReq params);

    SimpleBindInfo getBindList(CustomerNumReq params);

    void modTags(CustomerNumReq customerNumReq);

    /**
     * 写跟进记录
     */
    void follow(FollowReqDto followReqDto);

    /**
     * modStage identifies the customer by customerNum and productLineNum strings, unlike
     * CustomerSyncService.syncStage, which takes bizId and lead ids with the same stage id,
     * remark, final stage id and reason.
     */
    void modStage(String customerNum, String productLineNum, Long stageId, String remark, JsonContentDto jsonContentDto, Integer customerFollowType,Long finalStageId,String stageReason);

    String modContactMobile(CustomerNumReq modMobileReq);
}
