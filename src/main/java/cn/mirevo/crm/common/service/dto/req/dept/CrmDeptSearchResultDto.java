/*
 * One row of a department-library search result. It holds the lead's identity, name, mobiles,
 * region, channel, source, stage, product line, customer number and tags. It also holds the
 * follow-up count and records, the import and bind times, the binder's name, the days left before
 * release and the current library type labels. Values that other requests carry as codes, such as
 * sourceType and stage, are display strings here, and trackList nests CrmFollowRecordDto entries.
 */
package cn.mirevo.crm.common.service.dto.req.dept;

import cn.mirevo.crm.common.service.dto.req.global.CrmFollowRecordDto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 部门库搜索返回结果
 */
@Data
public class CrmDeptSearchResultDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 线索ID
     */
    private Long leadsId;

    /**
     * 线索编号
     */
    private String leadsNum;

    /**
     * 姓名
     */
    private String name;

    /**
     * 手机号
     */
    private List<String> mobiles;

    /**
     * 省市区
     */
    private String area;

    /**
     * 渠道名称
     */
    private String channelName;

    /**
     * 数据来源
     */
    private String sourceType;

    /**
     * 阶段
     */
    private String stage;

    /**
     * 产品线名称
     */
    private String productLineName;

    /**
     * 产品线编号
     */
    private String productLineNum;

    /**
     * 客户编号
     */
    private String customerNum;

    /**
     * 标签
     */
    private List<String> tags;

    /**
     * 跟进次数
     */
    private Integer trackCount;

    /**
     * 跟进内容
     */
    private List<CrmFollowRecordDto> trackList;

    /**
     * 入库时间
     */
    private Date importTime;

    /**
     * 绑定人
     */
    private String bindingName;

    /**
     * 绑定时间
     */
    private Date bindTime;

    /**
     * 距进入释放池天数
     */
    private Integer remainReleaseDays;

    /**
     * 当前所在线索库类型
     */
    private List<String> libTypeStrs;
}
