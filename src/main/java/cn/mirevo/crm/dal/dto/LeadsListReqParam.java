/*
 * Filter, sort and paging criteria for listing leads in a personal library, built with Lombok's
 * builder or setters and handed to a query. Most filters come in pairs of From/To or Begin/End
 * bounds, and several have both a single-value and a list form, such as stageId and stageIds or
 * customerType and customerTypes. Every field is a boxed type or a list, so an unset criterion
 * stays null.
 */
package cn.mirevo.crm.dal.dto;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 个人库线索列表查询条件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LeadsListReqParam {

    private Long bizId;

    private Long productLineId;

    /**
     * 绑定的销售
     */
    private Long bindingUserId;

    /**
     * 绑定的销售（多个）
     */
    private List<Long> bindUserIds;

    /**
     * 排除自己领取的
     */
    private Integer excludeBindByMyself;

    /**
     * 库类型 @LeadsType
     */
    private Integer customerType;

    /**
     * List form of customerType, for matching several library types at once.
     */
    private List<Integer> customerTypes;

    /**
     * 剩余天数
     */
    private Integer remainDay;

    /**
     * Bound pair for remaining days, alongside the single remainDay value.
     */
    private Integer remainDaysFrom;

    private Integer remainDaysTo;

    private Date bindTimeBegin;

    private Date bindTimeEnd;

    private Date createTimeBegin;

    private Date createTimeEnd;

    private Date flushTimeBegin;

    private Date flushTimeEnd;

    /**
     * 地区前缀
     */
    private String areaId;

    private Integer sourceType;

    private Long stageId;

    private List<Long> stageIds;

    private List<Long> channelIds;

    private List<String> tagIds;

    private List<Integer> grades;

    private List<Integer> subjects;

    private Integer followCountFrom;

    private Integer followCountTo;

    private Integer callCountFrom;

    private Integer callCountTo;

    private Integer callSuccessCountFrom;

    private Integer callSuccessCountTo;

    private Date latestFollowTimeBegin;

    private Date latestFollowTimeEnd;

    private Date latestCallTimeBegin;

    private Date latestCallTimeEnd;

    private Date latestChargeTimeBegin;

    private Date latestChargeTimeEnd;

    private Date latestLessonTimeBegin;

    private Date latestLessonTimeEnd;

    private Integer isAssociateWework;

    private Integer isAssociateOfficial;

    private Integer isAssociateMini;

    /**
     * 搜索关键字
     */
    private String query;

    /**
     * List form of the query keyword.
     */
    private List<String> queryList;

    /**
     * 业务字段搜索语句
     */
    private String businessQuery;

    private List<String> contactIds;

    private List<String> customerNums;

    /**
     * 排序
     */
    private String orderStr;

    /**
     * 是否分页
     */
    private Integer hasPage;

    /**
     * Page number and size, paired with the hasPage switch above.
     */
    private Integer pageNum;

    private Integer pageSize;
}
