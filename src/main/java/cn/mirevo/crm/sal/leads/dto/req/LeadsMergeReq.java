package cn.mirevo.crm.sal.leads.dto.req;

import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;

import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;

import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 线索合并请求参数
 */
@Data
public class LeadsMergeReq implements Serializable {

    /**
     * 业务id
     */
    private Long bizId;

    /**
     * 客户num
     */
    private String customerNum;

    /**
     * 是否合并线索
     */
    private Integer isLeadsMerge;

    /**
     * 查询手机号
     */
    private String queryMobile;

    /**
     * 产品线
     */
    private String productLine;

    /**
     * 合并原因
     */
    private String mergeReason;

    /**
     * 主线索id
     */
    private Long mainLeadsId;

    /**
     * 线索信息
     */
    private CrmLeadsReq targetLeads;

    /**
     * 待并入线索id
     */
    private Long toMergeLeadsId;

    /**
     * 目标线索的客户id
     */
    private String targetLeadsCustomerNum;

    /**
     * 主线索db记录
     */
    private LeadsLib mainLeads;

    /**
     * 待合并线索db记录
     */
    private LeadsLib toMergeLeads;

    /**
     * 待合并线索排序列表
     */
    private List<String> toMergeLeadsOrder;

    /**
     * 目标线索db记录
     */
    private LeadsLib targetDbLeads;

    /**
     * 所有客户库记录
     */
    private List<CustomerLib> allCustomerLib;

    /**
     * 主客户绑定成员列表
     */
    private List<UserSimpleInfo> mainBindUsers;

    /**
     * 被合并客户绑定成员列表
     */
    private List<UserSimpleInfo> mergeBindUsers;

    /**
     * 主客户标签列表
     */
    private List<String> mainLeadsTagIds;

    /**
     * 手机号 -> 客户num 映射
     */
    private Map<String, String> mobileToCustomerNum;
    
    /**
     * 是否有微信信息的手机号
     */
    private String hasWechatMobile;

}
