/*
 * A plain serializable data holder that groups identifiers, timestamps, contact numbers, tags and
 * nested lead and rule objects into one record, with no behaviour of its own.
 */
package cn.mirevo.crm.sal.conf.service.dto.alloc;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.alloc.LeadsAllocRulesDto;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;

import com.kuaike.scrm.common.service.dto.resp.StageDto;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Lombok generates accessors, equals, hashCode and toString from every field, so adding or
 * renaming a field changes that API and equality.
 */
@Data
public class SystemAllocLog implements Serializable {
    private String num;
    private Long bizId;
    private String customerNum;
    private Long userId;
    private Long nodeId;
    private String userNum;
    private String nodeNum;
    private String ruleId;
    private Date allocTime;
    private Date importTime;
    private StrIdAndNameDto leadsArea;
    private StrIdAndNameDto channel;
    private StageDto stageDto;
    private List<String> tags;
    private String mobile;
    private String mobile1;
    private String mobile2;
    private String mobile3;
    private String mobile4;
    private String name;
    private StrIdAndNameDto productLine;
    private List<StrIdAndNameDto> ruleAreas;
    private LeadsLib leadsLib;
    private LeadsAllocRulesDto allocRule;
    private Date orderTime;
    private String goodsName;
    /**
     * Like the other boxed fields, this stays null until set, so unboxing it without a check
     * throws NullPointerException.
     */
    private Long paidAmount;
}
