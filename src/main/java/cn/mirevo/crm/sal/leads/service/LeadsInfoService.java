/*
 * Declares the lead detail view: base and business info with their table heads, editing base info,
 * the bound stage and binding list, and SMS and call record lists.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.common.dto.thead.THeadCelDto;
import cn.mirevo.crm.sal.leads.dto.SimpleBindInfo;
import cn.mirevo.crm.sal.leads.dto.req.LeadsInfoReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsNumReq;
import cn.mirevo.crm.sal.leads.dto.resp.LeadsBaseInfo;
import cn.mirevo.crm.sal.leads.dto.resp.LeadsBusinessInfo;

import com.kuaike.scrm.common.service.dto.resp.CallRecordDto;
import com.kuaike.scrm.common.service.dto.resp.SmsRecordDto;
import com.kuaike.scrm.common.service.dto.resp.StageDto;

import java.util.List;

public interface LeadsInfoService {

    LeadsBaseInfo baseInfo(LeadsNumReq params);

    /**
     * Takes the same LeadsBaseInfo type that baseInfo returns, so an edit sends back the detail
     * object.
     */
    void mod(LeadsBaseInfo leadsBaseInfo);

    List<THeadCelDto> baseHeads(Long bizId);

    List<THeadCelDto> businessHeads(LeadsNumReq params);

    LeadsBusinessInfo businessInfo(LeadsNumReq params);

    StageDto getBindStage(Long leadsId);

    SimpleBindInfo getBindList(LeadsNumReq params);

    List<SmsRecordDto> smsList(LeadsInfoReq params);

    List<CallRecordDto> callList(LeadsInfoReq params);
}
