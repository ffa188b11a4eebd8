/*
 * Imports customer records page by page from a remote HTTP endpoint into the leads of one
 * configured business. importAppletCustomer posts form parameters for each page, parses the JSON
 * rows and passes each page to insertOrUpdate. It stops when a page is not full or the response is
 * empty. insertOrUpdate looks up the page's phone numbers in one call. For known numbers it fills
 * only empty p4 to p7 fields on the matching stored row; for unknown numbers it creates a new lead
 * under the business's first sales line and the channel named by CHANNEL_NAME. The business id
 * stays in BizTableContext for the whole run.
 */
package cn.mirevo.crm.sal.imports.service.impl;

import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.CrmProductLineService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.crm.common.service.dto.resp.CrmProductLineResp;
import cn.mirevo.crm.common.utils.JacksonUtils;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.imports.dto.resp.HoudaCustomerItem;
import cn.mirevo.crm.sal.imports.dto.resp.HoudaCustomerResp;
import cn.mirevo.crm.sal.imports.service.HoudaImportLeadsService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.kuaike.common.utils.HttpClientUtils;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class HoudaImportLeadsServiceImpl implements HoudaImportLeadsService {

    private static final Logger log = LoggerFactory.getLogger(HoudaImportLeadsServiceImpl.class);

    @Autowired
    private CrmLeadsService crmLeadsService;
    @Autowired
    private CrmProductLineService crmProductLineService;
    @Autowired
    private ScrmChannelService scrmChannelService;
    @Autowired
    private LeadsLibMapper leadsLibMapper;
    @Autowired
    private ScrmBizService scrmBizService;
    @Autowired
    private AreaService areaService;

    /**
     * Both values come from Spring properties; bizId is the one business this service reads and
     * writes.
     */
    @Value("${houdaAppletServiceUrl}")
    private String houdaAppletServiceUrl;
    @Value("${houdaBizId}")
    private Long bizId;


    /**
     * A new lead needs an enabled channel with exactly this name in the business; otherwise
     * checkArgument throws for that record.
     */
    private static final String CHANNEL_NAME = "厚大小程序";

    /**
     * startPageNum is unboxed to int, so it must not be null. The method returns without doing
     * anything when the configured business cannot be found.
     */
    @Override
    public void importAppletCustomer(Integer startPageNum) {
        log.info("importAppletCustomer start,startPageNum={}", startPageNum);
        long startTime = System.currentTimeMillis();
        BizSimpleDto bizSimpleDto = scrmBizService.getById(bizId);
        if (Objects.isNull(bizSimpleDto)) {
            log.warn("bizId is not exists, bizId={}", bizId);
            return;
        }
        String corpId = bizSimpleDto.getCorpId();
        BizTableContext.putBizId(bizId);

        Map<String, String> header = Maps.newHashMap();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        int pageNum = startPageNum;
        // Fixed page size; the loop condition below also uses it to decide whether more pages
        // follow.
        int pageSize = 50;
        List<HoudaCustomerItem> list = null;
        // 以createTime 升序的方式分页获取
        do {
            long startTime1 = System.currentTimeMillis();
            Map<String, String> params = Maps.newHashMap();
            //pageNum为当前页 ，pageSize每页的显示条数
            params.put("pageNum", String.valueOf(pageNum));
            params.put("pageSize", String.valueOf(pageSize));
            params.put("userType", "01");
            // 是否是升序
            params.put("isAsc", "asc");
            String resultStr = null;
            params.put("orderByColumn", "createTime");
            try {
                // A failed POST is only logged. resultStr stays null, and the empty check below
                // then ends the import.
                resultStr = HttpClientUtils.doPost(houdaAppletServiceUrl, params, header, "UTF-8");
            } catch (Exception e) {
                log.error("post acme customer with error", e);
            }

            // An empty or null body ends paging; that page is not processed.
            if (StringUtils.isEmpty(resultStr)) {
                break;
            }
            try {
                HoudaCustomerResp resp = JacksonUtils.getInstance().getObjectMapper()
                        .readValue(resultStr, HoudaCustomerResp.class);
                list = resp.getRows();
            } catch (IOException e) {
                log.error("json parse with error", e);
            }
            // postTime splits each page's log entry into request-plus-parse time and
            // insertOrUpdate time.
            long postTime = System.currentTimeMillis();
            insertOrUpdate(bizId, corpId, list);
            log.info("post applet customer info,pageNum={}, totalWasteTime={}, postTime={}, dealTime={}"
                    , pageNum, (System.currentTimeMillis() - startTime1), (postTime - startTime1),
                    (System.currentTimeMillis() - postTime));
            // Paging continues only while a page held exactly pageSize rows. For example, pages of
            // 50, 50 and 12 rows make three requests and then stop.
            ++pageNum;

        } while (CollectionUtils.size(list) == pageSize);
        // Removes the business id that was put into the context at the start of the run.
        BizTableContext.clear();
        log.info("importAppletCustomer end, wasteTime={}", (System.currentTimeMillis() - startTime));
    }

    /**
     * Null or empty pages return at once, and rows without a phone number are dropped before any
     * lookup.
     */
    private void insertOrUpdate(Long bizId, String corpId, List<HoudaCustomerItem> list) {
        log.info("insertOrUpdate with list={}", JacksonUtil.obj2Str(list));
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        list = list.stream().filter(a -> StringUtils.isNotBlank(a.getPhonenumber()))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(list)) {
            log.info("after filter empty phoneNumber, list is empty,exit");
            return;
        }
        // All phone numbers of the page go into one batch lookup; duplicates are sent as they are.
        List<String> phones = list.stream()
                .map(a -> a.getPhonenumber())
                .collect(Collectors.toList());

        CrmLeadsInfoReq crmLeadsInfoReq = new CrmLeadsInfoReq();
        crmLeadsInfoReq.setBizId(bizId);
        crmLeadsInfoReq.setCorpId(corpId);
        crmLeadsInfoReq.setMobiles(phones);
        List<CrmLeadsInfoResp> resultList = crmLeadsService.getLeadsList(crmLeadsInfoReq);
        // Each existing lead is indexed under both mobile and mobile1, so an incoming number can
        // match either. When two leads share a number, the one later in resultList wins.
        Map<String, CrmLeadsInfoResp> mobile2Item = Maps.newHashMap();
        for (CrmLeadsInfoResp crmLeadsInfoResp : resultList) {
            if (StringUtils.isNotBlank(crmLeadsInfoResp.getMobile())) {
                mobile2Item.put(crmLeadsInfoResp.getMobile(), crmLeadsInfoResp);
            }
            if (StringUtils.isNotBlank(crmLeadsInfoResp.getMobile1())) {
                mobile2Item.put(crmLeadsInfoResp.getMobile1(), crmLeadsInfoResp);
            }
        }

        for (HoudaCustomerItem houdaCustomerItem : list) {

            if (mobile2Item.containsKey(houdaCustomerItem.getPhonenumber())) {
                // 手机号存在，直接更新
                List<LeadsLib> leadsLibs = leadsLibMapper.selectByMobile(
                        bizId, houdaCustomerItem.getPhonenumber());
                // The stored rows are filtered on mobile only. A number that matched only through
                // mobile1 finds no row here and is just logged as not found.
                Optional<LeadsLib> optional = leadsLibs.stream().
                        filter(a -> Objects.equals(a.getMobile(), houdaCustomerItem.getPhonenumber()))
                        .findFirst();
                if (optional.isPresent()) {
                    LeadsLib leadsLib = optional.get();
                    // Only null fields are filled; values already stored are kept. cardNum becomes
                    // text through String.valueOf and stays null when the source value is absent.
                    if (Objects.isNull(leadsLib.getP4())) {
                        leadsLib.setP4(houdaCustomerItem.getStatus());
                    }
                    String cardNum = null;
                    if (Objects.nonNull(houdaCustomerItem.getCardNum())) {
                        cardNum = String.valueOf(houdaCustomerItem.getCardNum());
                    }
                    if (Objects.isNull(leadsLib.getP5())) {
                        leadsLib.setP5(cardNum);
                    }
                    if (Objects.isNull(leadsLib.getP6())) {
                        leadsLib.setP6(houdaCustomerItem.getUnionId());
                    }
                    if (Objects.isNull(leadsLib.getP7())) {
                        leadsLib.setP7(houdaCustomerItem.getKemu());
                    }
                    // The row is written even when none of the four fields changed.
                    leadsLibMapper.updateById(leadsLib);

                } else {
                    log.warn("not found customer,mobile={}", houdaCustomerItem.getPhonenumber());
                }
            } else {
                // 查看是否有销售线，直接获取
                List<CrmProductLineResp> crmProductLineResps = crmProductLineService.getListByBizId(bizId);
                // The sales line list is fetched for each new number, and the first entry is used.
                // A null or empty list throws IllegalArgumentException, which is not caught in
                // this class, so the import stops.
                Preconditions.checkArgument(crmProductLineResps != null && crmProductLineResps.size() >= 1,
                        "productLineId is null");
                Long productLineId = crmProductLineResps.get(0).getId();
                // 获取地址id信息
                String areaId = areaService.getIdByMobile(houdaCustomerItem.getPhonenumber());
                // A blank area id becomes null. Any id that is not six characters long counts as
                // unrecognised and is also set to null, so the lead is created without an area.
                if (StringUtils.isBlank(areaId)) {
                    areaId = null;
                } else if (areaId.length() != 6) {
                    // 未识别
                    log.info("unknown area, mobile:{}, areaId:{}", houdaCustomerItem.getPhonenumber(), areaId);
                    areaId = null;
                }
                Long channelId = null;
                // The channel is looked up by name for each new number. A missing or disabled
                // channel throws in the same way as the sales line check.
                ChannelDto channel = scrmChannelService.getByName(bizId, CHANNEL_NAME);
                Preconditions.checkArgument(channel != null, "Invalid channelName:" + CHANNEL_NAME);
                Preconditions.checkArgument(channel.getIsEnabled() == 1, "Channel is disabled:" + CHANNEL_NAME);
                channelId = channel.getId();

                Preconditions.checkArgument(channelId != null, "数据渠道不能为空");
                CrmLeadsReq crmLeadsReq = new CrmLeadsReq();
                crmLeadsReq.setCorpId(corpId);
                crmLeadsReq.setProductLineId(productLineId);
                crmLeadsReq.setChannelId(channelId);
                crmLeadsReq.setAreaId(areaId);
                crmLeadsReq.setBizId(bizId);
                crmLeadsReq.setMobile(houdaCustomerItem.getPhonenumber());
                crmLeadsReq.setName(houdaCustomerItem.getUserName());
                String cardNum = null;
                if (Objects.nonNull(houdaCustomerItem.getCardNum())) {
                    cardNum = String.valueOf(houdaCustomerItem.getCardNum());
                }
                crmLeadsReq.setP4(houdaCustomerItem.getStatus());
                crmLeadsReq.setP5(cardNum);
                crmLeadsReq.setP6(houdaCustomerItem.getUnionId());
                crmLeadsReq.setP7(houdaCustomerItem.getKemu());
                // New leads are marked with the API source type. Their p4 to p7 take the same item
                // values that are used to fill existing rows.
                crmLeadsReq.setSourceType(SourceType.API.getValue());
                try {
                    // A failing addLeads is logged, and the loop moves on to the next item, so one
                    // bad record does not stop the rest of the page.
                    crmLeadsService.addLeads(crmLeadsReq);
                } catch (Exception e) {
                    log.error("acme addLeads with error", e);
                }
            }
        }
    }
}
