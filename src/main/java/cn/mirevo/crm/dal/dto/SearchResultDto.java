/*
 * Flat row returned by the global search: a lead and its customer with up to five phone numbers,
 * region, channel, stage and product line, import and ownership details, association flags,
 * refresh and order figures, and the twenty generic business fields p1 to p20. It is a plain
 * Lombok data holder with no logic.
 */
package cn.mirevo.crm.dal.dto;

import java.util.Date;

import lombok.Data;

/**
 * 全局搜索结果
 */
@Data
public class SearchResultDto {

    private Long leadsId;

    private String leadsNum;

    private Long customerId;

    private String name;

    private String mobile;

    private String mobile1;

    private String mobile2;

    private String mobile3;

    private String mobile4;

    private String areaId;

    private Long channelId;

    private Long stageId;

    private Long productLineId;

    private Integer sourceType;

    /**
     * 导入人
     */
    private Long importUserId;

    /**
     * 导入时间
     */
    private Date importTime;

    /**
     * 市场负责人
     */
    private Long marketUserId;

    /**
     * 绑定的销售
     */
    private Long bindUserId;

    private Integer isAssociateWework;

    private Integer isAssociateOfficial;

    private Integer isAssociateApplet;

    private String latestReleaseReason;

    private Date latestRefreshTime;

    private Integer refreshCount;

    private Integer orderCount;

    /**
     * Collected and refunded order amounts are whole numbers held as Long.
     */
    private Long orderCollectAmount;

    private Long orderRefundAmount;

    /**
     * Generic business fields p1 to p20, the names that a BusinessQuery fieldName refers to.
     */
    private String p1;

    private String p2;

    private String p3;

    private String p4;

    private String p5;

    private String p6;

    private String p7;

    private String p8;

    private String p9;

    private String p10;

    private String p11;

    private String p12;

    private String p13;

    private String p14;

    private String p15;

    private String p16;

    private String p17;

    private String p18;

    private String p19;

    private String p20;
}
