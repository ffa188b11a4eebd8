/*
 * Global search criteria for one business: a keyword matched against mobile or name, channel and
 * tag id sets, region, library type code, product line, stage, and a PageDto for paging. Nothing
 * here validates a field, so any of them may be null.
 */
package cn.mirevo.crm.common.service.dto.req.global;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;

/**
 * 全局搜索请求
 */
@Data
public class CrmGlobalSearchReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 业务方id
     */
    private Long bizId;

    /**
     * 员工编号
     */
    private String userId;

    /**
     * 搜索关键字（手机号/名称）
     */
    private String query;

    /**
     * 数据渠道
     */
    private Set<String> channelIds;

    /**
     * 所在区域
     */
    private String areaId;

    /**
     * 库类型，见 LeadsType
     */
    private Integer leadType;

    /**
     * 销售线编号
     */
    private String productLineNum;

    /**
     * 客户阶段
     */
    private Long stageId;

    /**
     * 标签
     */
    private Set<String> tagIds;

    /**
     * 分页
     */
    private PageDto pageDto;
}
