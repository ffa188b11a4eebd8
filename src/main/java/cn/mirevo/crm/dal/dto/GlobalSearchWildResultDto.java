/*
 * Holds one global-search result row, adding the number and contact id needed for a second query
 * plus call, tag, follow-up, lead-binding and import details to the shared search result.
 */
package cn.mirevo.crm.dal.dto;

import java.util.Date;

import lombok.Data;
import lombok.ToString;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString, and callSuper makes
 * toString also print the inherited SearchResultDto fields.
 */
@Data
@ToString(callSuper = true)
public class GlobalSearchWildResultDto extends SearchResultDto{
    //二次查询必要的条件-号码
    private String customerNum;
    //二次查询必要的条件-联系人id
    private String contactId;
    //拨打电话次数
    private Integer callCount;
    //接通电话次数
    private Integer callSuccessCount;
    //标签数量
    private Integer tagCount;
    //跟进数量
    private Integer followCount;
    //绑定商机数量
    private Integer leadsBindingCount;
    //导入时间
    private Date importTime;
    //导入人
    private Long importUserId;
    //最近跟进时间
    private Date lastFollowTime;
}
