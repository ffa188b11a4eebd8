/*
 * One statistic row holding a type, a user, a department, a total and a date string; it can be
 * built with the Lombok builder or with either constructor.
 */
package cn.mirevo.crm.sal.stat.dto.resp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 销售转人工统计结果
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StatResp {

    /**
     * 统计类型
     */
    private Integer type;

    private Long userId;

    private Long deptId;

    private Long total;

    /**
     * 统计日期
     */
    private String date;
}
