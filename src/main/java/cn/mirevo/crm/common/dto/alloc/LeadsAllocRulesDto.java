/*
 * Carries one leads allocation rule between layers; Lombok generates accessors, both constructors
 * and a builder.
 */
package cn.mirevo.crm.common.dto.alloc;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class LeadsAllocRulesDto {

    private Long id;

    /**
     * 唯一编号（原始标识）
     */
    private String num;

    private Long bizId;
    private String corpId;

    private String provinceId;

    private Long productLineId;

    /**
     * Id-and-name pair kept alongside productLineId; nothing in this class keeps the two in step.
     */
    private StrIdAndNameDto productLine;

    private String cityId;

    private String areaCode;

    private List<StrIdAndNameDto> areas;

    private Integer logic;

    /**
     * 分配方式
     */
    @Builder.Default
    private Integer allocMode = 0;

    /**
     * 成员类型
     */
    @Builder.Default
    private Integer memberType = 0;

    private Long createBy;
    private Long updateBy;
    private Date createTime;
    private Date updateTime;

    private Integer enable;
    private Integer isDeleted;

    private Integer seq;

    private String expression;

    private String allocMemberInfo;

    private String allocMemberRatio;
}
