/*
 * Query criteria for listing special allocation rules: effective-date and creation-time ranges
 * plus paging, with getters and setters from Lombok and no checks in this class.
 */
package cn.mirevo.crm.sal.conf.service.dto.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;

import lombok.Data;

@Data
public class SpecialAllocRuleListReqDto {

    /**
     * 规则生效开始日期
     */
    private Date validStartTime;

    /**
     * 规则生效结束日期
     */
    private Date validEndTime;


    /**
     * 创建开始时间
     */
    private Date createStartTime;

    /**
     * 创建结束时间
     */
    private Date createEndTime;

   private PageDto pageDto;
}
