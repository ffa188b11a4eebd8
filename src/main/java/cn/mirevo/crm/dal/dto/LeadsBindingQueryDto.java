/*
 * Carries the filter criteria for a lead-binding query as a Lombok data object, so every field
 * gets a getter and setter, and equals and hashCode also compare the fields inherited from
 * LeadsCommonQueryDto. Most criteria come as begin/end or from/to pairs that bound one value, such
 * as binding time, remaining release days, order count, paid amount and follow count. Others are
 * id or name collections that match or exclude leads.
 */
package cn.mirevo.crm.dal.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * 线索关联查询参数DTO
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LeadsBindingQueryDto extends LeadsCommonQueryDto{

    /**
     *  关联人id
     */
    private Collection<Long> bindingUserIds;

    /**
     *  线索类型
     */
    private Integer leadsType;

    /**
     *  关联时间开始
     */
    private Date bindingTimeBegin;

    /**
     *  关联时间结束
     */
    private Date bindingTimeEnd;

    /**
     *  剩余释放天数开始
     */
    private Integer remainReleaseDaysBegin;

    /**
     *  剩余释放天数结束
     */
    private Integer remainReleaseDaysEnd;

    /**
     * 继续持有天数（剩余持有天数）开始
     */
    private Integer remainDaysFrom;

    /**
     * 继续持有天数（剩余持有天数）结束
     */
    private Integer remainDaysTo;

    /**
     * 剩余释放天数
     */
    private Integer remainReleaseDays;

    /**
     * 库标识
     */
    private Integer libType;

    /**
     * 企微联系人id
     */
    private List<String> contactIds;
    /**
     * 客户id
     */
    private Collection<String> customerNums;

    /**
     * 标签ids
     */
    private List<String> tagIds;

    /**
     * 线索关联表主键id
     */
    private List<Long> leadsIds;

    /**
     * 排除的线索id
     */
    private List<Long> excludeLeadsIds;

    /**
     * 库表名称
     */
    private List<String> tbName;

    /**
     * 历史累计下单数开始
     */
    private Integer orderStartCount;

    /**
     * 历史累计下单数结束
     */
    private Integer orderEndCount;

    /**
     * 历史实缴开始
     */
    private Long paidAmountStart;

    /**
     * 历史实缴结束
     */
    private Long paidAmountEnd;

    /**
     * 导入人id集合
     */
    private List<Long> importByIds;

    /**
     * 跟进拜访次数开始
     */
    private Integer followCountFrom;

    /**
     * 跟进拜访次数结束
     */
    private Integer followCountTo;

    /**
     * Paging settings for the query result, kept apart from the filters but still compared by the
     * generated equals and hashCode.
     */
    private PageDto pageDto;
}
