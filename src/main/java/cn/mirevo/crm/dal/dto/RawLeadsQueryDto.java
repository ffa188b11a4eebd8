/*
 * Holds the filter criteria for a leads query as plain fields with no logic: allocation, import,
 * channel, tag and keyword conditions, a list of sales/area pairs, and paging settings. Single and
 * multi-valued forms sit side by side for the same condition, such as allocToUserId and
 * allocToUserIds.
 */
package cn.mirevo.crm.dal.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import lombok.Data;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

@Data
public class RawLeadsQueryDto {

    private Long bizId;

    /**
     * 分配动作
     */
    private Integer allocType;

    /**
     * 学员所在区域
     */
    private String areaId;

    /**
     * 选课: product_line_id
     */
    private Long productLineId;

    /**
     * 渠道码
     */
    private Collection<Long> channelIds;

    /**
     * 分配给
     */
    private Long allocToUserId;

    /**
     * 分配给
     */
    private Collection<Long> allocToUserIds;

    /**
     * 分配归属部门
     */
    private Long allocToDeptId;

    /**
     * 分配时间
     */
    private Date allocTimeBegin;
    /**
     * Upper bound of the allocation time range that allocTimeBegin opens; either bound may stay
     * null.
     */
    private Date allocTimeEnd;

    /**
     * 批次(任务编号)
     */
    private String importTaskName;

    /**
     * 多个分配人ids
     */
    private Set<Long> allocByIds;

    private Collection<String> tagIds;

    /**
     * 废弃原因
     */
    private String abandonedReason;

    /**
     * 销售/区域配对列表
     */
    private List<SalesAreaPair> salesAreaPairs;

    /**
     * 对应的动作列表
     */
    private List<Integer> allocTypes;

    /**
     * 处理入口
     */
    private Integer processSource;

    private String query;

    private List<String> contactIds;

    private Integer sourceType;

    /**
     * Import time range, paired with importTimeEnd below.
     */
    private Date importTimeBegin;
    private Date importTimeEnd;

    /**
     * 导入人
     */
    private Long importById;

    /**
     * 多个导入人ids
     */
    private List<Long> importByIds;

    private String businessQuery;

    /**
     * Paging settings, in the shared sqlbuilder PageDto type.
     */
    private PageDto pageDto;

    /**
     * 是否企微关联
     */
    private Integer isAssociateWework;
}
