package cn.mirevo.crm.common.service.dto.req.dept;

import cn.mirevo.crm.common.dto.TagGroupPair;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * 校区查询请求体
 */
@Data
public class CrmDeptSearchReq implements Serializable {
    /**
     * 业务线id
     */
    private Long bizId;
    /**
     * 用户id
     */
    private String userId;
    /**
     * 校区id
     */
    private String deptId;
    /**
     * 渠道id
     */
    private Set<String> channelIds;
    /**
     * 地区id
     */
    private String areaId;
    /**
     * 线索类型
     */
    private Integer leadType;
    /**
     * 产品线id
     */
    private String productLineId;
    /**
     * 跟进阶段
     */
    private Long stageId;
    /**
     * 录入时间-开始时间
     */
    private Date followStartTime;
    /**
     * 录入时间-结束时间
     */
    private Date followEndTime;
    /**
     * 跟进次数
     */
    private Integer followCountFrom;
    /**
     * 跟进次数
     */
    private Integer followCountTo;
    /**
     * 标签ids
     */
    private Set<String> tagIds;
    /**
     * 多字段查询（手机号，微信号，昵称，姓名等）
     */
    private String query;
    /**
     * 分页信息
     */
    private PageDto pageDto;
    /**
     * 是否关联企业微信(0:否,1:是)
     */
    private Integer isAssociateWework;
    /**
     * 是否关联公众号(0:否,1:是)
     */
    private Integer isAssociateOfficial;
    /**
     * 是否关联小程序(0:否,1:是)
     */
    private Integer isAssociateApplet;
    /**
     * unionId
     */
    private String unionId;
    /**
     * 导入时间-开始时间
     */
    private Date importTimeBegin;
    /**
     * 导入时间-结束时间
     */
    private Date importTimeEnd;
    /**
     * 是否是导出请求，默认为是
     */
    private Integer isExport = 1;
    /**
     * 产品线code
     */
    private String productLineNum;
    /**
     * 渠道编码
     */
    private List<String> channelNums;
    /**
     * 来源类型
     */
    private Integer sourceType;
    /**
     * 类型，一般用线索，扩展用，标记分配时间-分配回倒入时间，线索成单回成单回流
     */
    private Integer leadsType;
    /**
     * 剩余释放天数
     */
    private Integer remainReleaseDays;
    /**
     * 绑定-开始时间
     */
    private Date bindingTimeBegin;
    /**
     * 绑定-结束时间
     */
    private Date bindingTimeEnd;
    /**
     * 最末次跟进-开始时间
     */
    private Date latestFollowTimeBegin;
    /**
     * 最末次跟进-结束时间
     */
    private Date latestFollowTimeEnd;
    /**
     * 客户库类型
     */
    private Integer libType;
    /**
     * 剩余天数开始天数
     */
    private Integer remainDaysFrom;
    /**
     * 剩余天数结束天数
     */
    private Integer remainDaysTo;
    /**
     * 归属销售id
     */
    private String belongsUserId;
    /**
     * 成单用户id
     */
    private List<String> orderUserIds;
    /**
     * 产品id（多个用逗号分隔）
     */
    private String productId;
    /**
     * 外部产品id（多个用逗号分隔）
     */
    private String outProductId;
    /**
     * 订单编号
     */
    private String orderNo;
    /**
     * 成单次数-开始数量
     */
    private Integer orderStartCount;
    /**
     * 成单次数-结束数量
     */
    private Integer orderEndCount;
    /**
     * 实收金额-开始
     */
    private Long paidAmountStart;
    /**
     * 实收金额-结束
     */
    private Long paidAmountEnd;
    /**
     * 订单来源
     */
    private String orderSource;
    /**
     * 成单时间-开始时间
     */
    private Date orderTimeStart;
    /**
     * 成单时间-结束时间
     */
    private Date orderTimeEnd;
    /**
     * 导入人员ids
     */
    private List<String> importByIds;
    /**
     * 线索表名
     */
    private List<String> tbName;

    /**
     * 标签条件类型：1-全部标签，0-任一标签
     */
    private Integer tagCondition;

    /**
     * 包含标签（格式：标签组ID-标签明细ID）
     */
    private List<TagGroupPair> includeTags;

    /**
     * 排除过滤类型：1-清除标签，2-排除群发
     */
    private Integer excludeFilterType;

    /**
     * 排除标签（格式：标签组ID-标签明细ID）
     */
    private List<TagGroupPair> excludeTags;
    
    /**
     * 最后跟进人ID
     */
    private String lastFollowUserId;

    /**
     * 用户Id-bigInt型
     */
    private Long userIdLong;
}
