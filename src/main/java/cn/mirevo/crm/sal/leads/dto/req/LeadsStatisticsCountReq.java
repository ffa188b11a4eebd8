/*
 * Holds a leads statistics count request: the grouping type, the group values to return, and
 * whether data permissions apply; validate throws IllegalArgumentException on bad input.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import cn.mirevo.crm.common.enums.LeadsType;

import com.google.common.base.Preconditions;

import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class LeadsStatisticsCountReq {

    /**
     * 分组类型  1：下次联系时间  2：更进时间
     */
    private int           type;

    /**
     * 返回的分组值，取值范围：下次联系时间  >=0 逾期表示所有超过联系日期的线索统计和，  1、2、3、4、5、6、7 表示对应日期的线索数量；更进时间  1，2，3,4，5（入职)分别表示对应的阶段；所有阶段：0；userType多场景 -100 预留的分组'今日待联系',-101 预留的分组'逾期未联系'
     */
    private Set<Integer>  values;

    /**
     * 是否需要加入数据权限
     */
    private boolean useRole = true;

    public void validate() {
        Preconditions.checkArgument(type >= 1 && type <= 2, "type取值范围为[1,2]");
        // A null or empty values set skips the per-value check, so only type is enforced.
        if (CollectionUtils.isNotEmpty(values)) {
            values.forEach(value -> {
                // Fails on the first value for which LeadsType.getType returns null, naming that
                // value in the message.
                Preconditions.checkArgument(LeadsType.getType(value) != null, "无效的value值:" + value);
            });
        }

    }
}
