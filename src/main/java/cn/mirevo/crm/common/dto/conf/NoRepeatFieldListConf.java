/*
 * Wraps the list of deduplication rules and builds a default list with the positional
 * NoRepeatFieldConf constructor.
 */
package cn.mirevo.crm.common.dto.conf;

import cn.mirevo.crm.common.enums.LeadsFieldSysEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@ApiModel("排重字段设置")
public class NoRepeatFieldListConf {
    @ApiModelProperty("排重字段列表")
    private List<NoRepeatFieldConf> fields;

    /**
     * Builds a new mutable list on each call, so callers can change it without touching later
     * defaults; mobile comes first, then name.
     */
    public static List<NoRepeatFieldConf> initNoRepeatFieldConf() {
        List<NoRepeatFieldConf> fields = new ArrayList<>();
        // Mobile rule: check on (1), not editable (0).
        NoRepeatFieldConf mobile = new NoRepeatFieldConf(LeadsFieldSysEnum.MOBILE.getFieldName(), 1, 0);
        fields.add(mobile);

        // Name rule: check off (0) but editable (1).
        NoRepeatFieldConf name = new NoRepeatFieldConf(LeadsFieldSysEnum.NAME.getFieldName(), 0, 1);
        fields.add(name);

        return fields;
    }
}
