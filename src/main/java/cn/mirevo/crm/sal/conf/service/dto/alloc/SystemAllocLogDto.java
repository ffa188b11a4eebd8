/*
 * Holds one allocation log record as a flat bean. It joins the lead's identity and phone numbers,
 * the members involved, the source, channel, stage, product line and tags chosen at allocation,
 * the rule and areas it matched, and any order details.
 */
package cn.mirevo.crm.sal.conf.service.dto.alloc;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.alloc.LeadsAllocRulesDto;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;

import com.kuaike.scrm.common.service.dto.resp.StageDto;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Lombok generates a getter and setter for each field, and equals, hashCode and toString over all
 * fields, so a new field joins equality by itself. Because the class is Serializable, Java
 * serialization succeeds only if the nested list, lead and rule objects are serializable too.
 */
@Data
public class SystemAllocLogDto implements Serializable {

    /**
     * 编号
     */
    private String num;

    /**
     * 业务id
     */
    private Long bizId;

    /**
     * 散粒编号
     */
    private String customerNum;

    /**
     * CRM成员
     */
    private String userName;

    /**
     * 流程节点
     */
    private String nodeName;

    /**
     * 市场成员
     */
    private String marketUserName;

    /**
     * 分配时间
     */
    private Date allocTime;

    /**
     * 导入时间
     */
    private Date importTime;

    /**
     * 分配时选中的线索来源
     */
    private StrIdAndNameDto leadsArea;

    /**
     * 分配时选中的渠道来源
     */
    private StrIdAndNameDto channel;

    /**
     * 分配时选中的阶段
     */
    private StageDto stageDto;

    /**
     * 所有标签名称
     */
    private List<String> tags;

    /**
     * 线索手机号
     */
    private String mobile;

    /**
     * 更多手机号
     */
    private String mobile1;

    /**
     * 更多手机号
     */
    private String mobile2;

    /**
     * 更多手机号
     */
    private String mobile3;

    /**
     * 更多手机号
     */
    private String mobile4;

    /**
     * 学员姓名
     */
    private String name;

    /**
     * 分配时选中的产品线
     */
    private StrIdAndNameDto productLine;


    /**
     * 匹配命中的线索
     */
    private List<StrIdAndNameDto> ruleAreas;

    /**
     * 公海线索信息
     */
    private LeadsLib leadsLib;

    /**
     * 分配的规则信息
     */
    private LeadsAllocRulesDto allocRuleDto;

    /**
     * 下单时间
     */
    private Date orderTime;

    /**
     * 商品名称
     */
    private String goodsName;

    /**
     * 下单金额
     */
    private Long paidAmount;
}
