/*
 * Filter criteria for a leads search: it adds begin/end pairs for times, follow counts, order
 * counts and paid amount, plus id lists and paging, to the inherited common criteria. Lombok
 * generates the accessors, and equals/hashCode include the parent's fields.
 */
package cn.mirevo.crm.dal.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Collection;
import java.util.Date;
import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class LeadsPublicQueryDto extends LeadsCommonQueryDto {

    private List<String> tagIds;
    /**
     * 导入时间
     */
    private Date importTimeBegin;
    /**
     * Pairs with importTimeBegin to bound the import time.
     */
    private Date importTimeEnd;
    /**
     * 刷新时间
     */
    private Date flushTimeBegin;
    private Date flushTimeEnd;
    /**
     * 公海池类型
     */
    private List<SalesAreaPair> salesAreaPairs;
    /**
     * 公海池名称
     */
    private String businessQuery;

    /**
     * 联系方式
     */
    private List<String> contactIds;
    /**
     * 客户编号
     */
    private Collection<String> customerNums;

    /**
     * 驳回筛选字段
     */
    private List<Long> leadsIds;
    private List<String> tbName;

    /**
     * 联系记录
     */
    private Integer followCountFrom;
    private Integer followCountTo;

    /**
     * 订单数量
     */
    private Integer orderStartCount;
    /**
     * Pairs with orderStartCount as the upper order count.
     */
    private Integer orderEndCount;
    /**
     * 到款额(费用填写)
     */
    private Long paidAmountStart;
    private Long paidAmountEnd;

    /**
     * 根据导入者过滤
     */
    private List<Long> importByIds;

    /**
     * Page settings for the query.
     */
    private PageDto pageDto;

}
