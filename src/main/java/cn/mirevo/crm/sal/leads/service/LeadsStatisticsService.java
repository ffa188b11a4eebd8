package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.sal.leads.LeadsManageResp;
import cn.mirevo.crm.sal.leads.dto.req.AmountReq;
import cn.mirevo.crm.sal.leads.dto.req.DeptAndUserLibStageCountReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsStatisticsCountReq;
import cn.mirevo.crm.sal.leads.dto.req.MyStudentReq;
import cn.mirevo.crm.sal.leads.dto.resp.RemainAmountResp;

import com.kuaike.scrm.common.service.dto.resp.BatchPhoneDto;

import java.util.List;

/**
 * The List<Long> counts carry no labels, so callers rely on the element order each method returns.
 * myStudentListPageDto returns a record count, not a page.
 */
public interface LeadsStatisticsService {

    /**
     * 线索统计数量
     * @param countReq
     * @return
     */
    List<Long> leadsStatisticsCount(LeadsStatisticsCountReq countReq);

    /**
     * 根据部门或销售，查询库数量与阶段分布
     * @param req
     * @return
     */
    List<Long> deptAndUserLibStageCount(DeptAndUserLibStageCountReq req);

    /**
     * 我的学员列表
     * @param studentReq
     * @return
     */
    List<LeadsManageResp> myStudentList(MyStudentReq studentReq);

    /**
     * 我的历史学员记录数
     * @param studentReq
     * @return
     */
    Integer myStudentListPageDto(MyStudentReq studentReq);

    /**
     * 六要素金额汇总
     * @param amountReq
     * @return
     */
    Long queryAmount(AmountReq amountReq);
    /**
     * 六要素剩余金额
     * @param amountReq
     * @return
     */
    RemainAmountResp queryRemainAmount(AmountReq amountReq);

    /**
     * 查询手机号
     * @param studentReq
     * @return
     */
    BatchPhoneDto getPhoneBatchId(MyStudentReq studentReq);
}
