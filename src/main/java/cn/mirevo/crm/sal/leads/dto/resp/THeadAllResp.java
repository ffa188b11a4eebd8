/*
 * Returns the selectable header groups together with their field cells, as two separate lists.
 */
package cn.mirevo.crm.sal.leads.dto.resp;

import cn.mirevo.crm.common.dto.thead.THeadCelDto;
import cn.mirevo.crm.sal.leads.dto.GroupItem;

import lombok.Data;

import java.util.List;

/**
 * 可选表头: 分组及上一级的字段
 */
@Data
public class THeadAllResp {

    private List<GroupItem> groups;

    private List<THeadCelDto> fields;
}
