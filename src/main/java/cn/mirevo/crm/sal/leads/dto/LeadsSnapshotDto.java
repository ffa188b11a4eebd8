/*
 * Carries a serializable snapshot of one lead, with its number, id, phones, area, binding,
 * channel, customer and product line fields in flat form next to the full lead entity; Lombok
 * generates accessors, equality and toString.
 */
package cn.mirevo.crm.sal.leads.dto;

import cn.mirevo.crm.dal.leads.entity.LeadsLib;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Data
public class LeadsSnapshotDto implements Serializable {

    /**
     * 线索编号
     */
    private String leadsNum;

    /**
     * 线索id
     */
    private Long leadsId;

    /**
     * 线索姓名
     */
    private String name;

    /**
     * 手机号码
     */
    private List<String> mobiles;

    /**
     * 城市
     */
    private String city;

    /**
     * 地区ID
     */
    private String areaId;

    /**
     * 绑定人用户id
     */
    private String bindUserIds;

    /**
     * 绑定人
     */
    private String bindUser;

    /**
     * 渠道ID
     */
    private Long channelId;

    /**
     * 渠道
     */
    private String channel;

    /**
     * 录入时间
     */
    private Date importTime;

    /**
     * Java serialization of this snapshot only succeeds if LeadsLib is itself serializable.
     */
    private LeadsLib leadsLib;

    /**
     * 客户编号
     */
    private String customerNum;

    /**
     * 产品线
     */
    private String productLine;

    /**
     * 产品线编号
     */
    private String productLineNum;
}
