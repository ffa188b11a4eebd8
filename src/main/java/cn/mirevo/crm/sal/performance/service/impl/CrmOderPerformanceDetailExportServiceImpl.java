/*
 * Builds export rows of order performance details for the current user. The export request is
 * copied onto a detail query, and the home-page service fetches the matching records while the
 * user's bizId is bound to the current thread. Each record is then copied into a response row,
 * with readable text added for its performance type, status, charge type and account type. The
 * bizId is put before the query and cleared in a finally block, so the thread carries no bizId
 * after the call returns or throws.
 */
package cn.mirevo.crm.sal.performance.service.impl;

import cn.mirevo.crm.common.enums.ChargeType;
import cn.mirevo.crm.common.enums.OrderPerformanceDealStatus;
import cn.mirevo.crm.common.enums.PerformanceType;
import cn.mirevo.crm.common.service.CrmOrderPerformanceDetailExportService;
import cn.mirevo.crm.common.service.dto.req.OrderPerformanceExportReq;
import cn.mirevo.crm.common.service.dto.resp.OrderPerformanceExportResp;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.jyxb.dto.req.OrderPerformanceDetailReq;
import cn.mirevo.crm.jyxb.dto.resp.OrderPerformanceDetailDto;
import cn.mirevo.crm.jyxb.service.HomePageService;

import com.google.common.collect.Sets;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class CrmOderPerformanceDetailExportServiceImpl implements CrmOrderPerformanceDetailExportService {

    private static final Logger log = LoggerFactory.getLogger(CrmOderPerformanceDetailExportServiceImpl.class);

    @Resource
    private HomePageService homePageService;

    /**
     * Account-type code that maps to the 通用账户 label in the export.
     */
    private static final String NORMAL_ACCOUNT = "balance";
    /**
     * Either code in this set maps to the 专属账户 label, with the teacher's name appended when
     * present.
     */
    private static final Set<String> RELATION_ACCOUNT = Sets.newHashSet("relation", "org_relation");


    @Override
    public List<OrderPerformanceExportResp> exportList(CurrentUserInfo userInfo, OrderPerformanceExportReq req) {
        log.info("exportList,req:{},operatorId:{}", req, userInfo.getId());
        OrderPerformanceDetailReq orderPerformanceDetailReq = new OrderPerformanceDetailReq();
        // Spring copies same-named properties with compatible types from the request to the query;
        // query fields with no match keep their defaults.
        BeanUtils.copyProperties(req, orderPerformanceDetailReq);

        // 给当前线程设置bizId
        BizTableContext.putBizId(userInfo.getBizId());
        // Everything after the bizId is set runs inside this try, so the finally block clears it
        // even when the query or a mapping step throws.
        try {

        List<OrderPerformanceDetailDto> performanceDetailDtos =
                homePageService.exportOrderPerformanceDetail(orderPerformanceDetailReq, userInfo);
        // A null or empty result gives an empty immutable list, not null.
        if (CollectionUtils.isEmpty(performanceDetailDtos)) {
            BizTableContext.clear();
            return Collections.emptyList();
        }
        List<OrderPerformanceExportResp> exportResps = Lists.newArrayList();
        for (OrderPerformanceDetailDto orderPerformanceDetailDto : performanceDetailDtos) {
            OrderPerformanceExportResp exportResp = new OrderPerformanceExportResp();
            // The row is added before it is filled; the list holds the same object, so the setters
            // below still show in the returned list.
            exportResps.add(exportResp);
            BeanUtils.copyProperties(orderPerformanceDetailDto, exportResp);
            // Each stored code is looked up in its enum, and that enum's description becomes the
            // display text.
            exportResp.setPerformanceTypeStr(PerformanceType.get(orderPerformanceDetailDto.getPerformanceType()).getDesc());
            exportResp.setStatusStr(OrderPerformanceDealStatus.get(orderPerformanceDetailDto.getStatus()).getDesc());
            exportResp.setChargeTypeStr(ChargeType.get(orderPerformanceDetailDto.getChargeType()).getDesc());
            // The account text defaults to empty, so a blank code or one matching neither constant
            // exports as an empty string. For example, code org_relation with teacher name T gives
            // 专属账户(T), and with a blank teacher name gives 专属账户.
            String accountType = "";
            if (StringUtils.isNotBlank(orderPerformanceDetailDto.getAccountType())) {
                if (NORMAL_ACCOUNT.equals(orderPerformanceDetailDto.getAccountType())) {
                    accountType = "通用账户";
                } else if (RELATION_ACCOUNT.contains(orderPerformanceDetailDto.getAccountType())) {
                    accountType = "专属账户";
                    if (StringUtils.isNotBlank(orderPerformanceDetailDto.getTeacherName())) {
                        accountType += "(" + orderPerformanceDetailDto.getTeacherName() + ")";
                    }
                }
            }
            exportResp.setAccountType(accountType);
        }
        return exportResps;
        } finally {
            //清除线程上设置的bizId
            BizTableContext.clear();
        }
    }

}
