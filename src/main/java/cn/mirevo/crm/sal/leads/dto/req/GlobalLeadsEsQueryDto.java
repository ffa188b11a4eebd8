/*
 * Holds the criteria for one paged search over leads: paired begin/end or start/end fields bound
 * dates, day counts, order counts, amounts and follow-up counts, collections restrict matches to
 * listed ids, numbers or mobiles, and Integer codes select types and flags. Every field is a
 * reference type with no initializer, so a fresh instance carries null in each field. Paging
 * travels in a PageDto, and leads listed in excludeLeadsIds are paired with the excludeFilterType
 * code. Nothing in the class checks that a begin value precedes its end.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import cn.mirevo.crm.dal.dto.SalesAreaPair;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;
import lombok.ToString;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;

@Data
@ToString
public class GlobalLeadsEsQueryDto implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after fields are added. On
     * deserialization a field missing from the stream is left null.
     */
    private static final long serialVersionUID = 2606565272872060701L;

    /**
     * 导入时间范围 - 开始
     */
    private Date importTimeBegin;

    /**
     * 导入时间范围 - 结束
     */
    private Date importTimeEnd;

    /**
     * 回流时间范围 - 开始
     */
    private Date flushTimeBegin;

    /**
     * 回流时间范围 - 结束
     */
    private Date flushTimeEnd;

    /**
     * 销售区域对集合
     */
    private List<SalesAreaPair> salesAreaPairs;
    /**
     * Contact ids are held as Strings, unlike leadsIds, deptIds and importByIds, which are Long. A
     * caller filling this list must pass the id text rather than a numeric id.
     */
    private List<String> contactIds;

    /**
     * 客户编号集合
     */
    private Collection<String> customerNums;

    /**
     * 当前数据存储到哪张库中
     */
    private List<String> tbName;

    /**
     * 租户ID
     */
    private Long bizId;
    /**
     * 区域ID
     */
    private String areaId;

    /**
     * 业务线
     */
    private Long productLineId;

    /**
     * 查询关键词
     */
    private String query;

    /**
     * 最新阶段
     */
    private Long stageId;

    /**
     * 渠道集合
     */
    private Collection<Long> channelIds;

    /**
     * 上次跟进时间范围 - 开始
     */
    private Date latestFollowTimeBegin;

    /**
     * 上次跟进时间范围 - 结束
     */
    private Date latestFollowTimeEnd;

    /**
     * 来源类型
     */
    private Integer sourceType;

    /**
     * 是否关联企业微信
     */
    private Integer isAssociateWework;

    /**
     * 是否关联公众号
     */
    private Integer isAssociateOfficial;

    /**
     * 是否关联小程序
     */
    private Integer isAssociateMini;

    /**
     * 线索ID集合
     */
    private List<Long> leadsIds;

    /**
     * 客户类型condition
     */
    private Integer customerType;

    /**
     * 分发类型
     */
    private Integer allocType;

    /**
     * 部门ID集合
     */
    private List<Long> deptIds;

    /**
     * 线索类型
     */
    private Integer leadsType;

    /**
     * 销售IDs
     */
    private Collection<Long> bindingUserIds;

    /**
     * 归属起止时间 - 开始
     */
    private Date bindingTimeBegin;

    /**
     * 归属起止时间 - 结束
     */
    private Date bindingTimeEnd;

    /**
     * 剩余天数 From
     */
    private Integer remainDaysFrom;

    /**
     * 剩余天数 To
     */
    private Integer remainDaysTo;

    /**
     * 剩余释放天数
     */
    private Integer remainReleaseDays;

    /**
     * 订单开始数量
     */
    private Integer orderStartCount;
    /**
     * 订单结束数量
     */
    private Integer orderEndCount;

    /**
     * 下单金额 - 开始
     */
    private Long paidAmountStart;

    /**
     * 下单金额 - 结束
     */
    private Long paidAmountEnd;

    /**
     * 订单来源
     */
    private String orderSource;

    /**
     * 下单时间范围 - 开始
     */
    private Date orderTimeStart;

    /**
     * 下单时间范围 - 结束
     */
    private Date orderTimeEnd;

    /**
     * 分页
     */
    private PageDto pageDto;

    /**
     * 手机号精确搜索时的手机号集合
     */
    private List<String> mobiles;

    /**
     * 部门库导入时间开始
     */
    private Date deptLibImportTimeBegin;
    /**
     * 部门库导入时间结束
     */
    private Date deptLibImportTimeEnd;

    /**
     * 跟进次数开始
     */
    private Integer followCountStart;
    /**
     * 跟进次数结束
     */
    private Integer followCountEnd;

    /**
     * 导入人id集合
     */
    private List<Long> importByIds;

    /**
     * 标签精确条件
     */
    private Integer tagCondition;
    /**
     * 排除动作
     */
    private Integer excludeFilterType;
    /**
     * 排除列表
     */
    private List<Long> excludeLeadsIds;
}
