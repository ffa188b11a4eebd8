package cn.mirevo.crm.common.dto.transfer;

import cn.mirevo.crm.common.enums.OperatorType;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 保存用户转移历史入参
 **/
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class LeadsTransferLogReqDto {

    /**
     * 线索ids
     */
    private Collection<Long> leadsIds;

    /**
     * 来源线索类型
     */
    private Integer fromLeadsType;

    /**
     * key: 线索id, value: 线索类型
     * @see LeadsType
     */
    @Builder.Default
    private Map<Long,Integer> fromLeadsTypeMap = Maps.newHashMap();

    /**
     * key: 线索id, value: 绑定用户id
     */
    @Builder.Default
    private Map<Long, Long> fromLeadsUserIdMap = Maps.newHashMap();

    /**
     * 绑定到 线索类型
     * @see LeadsType
     */
    private Integer toLeadsType;

    /**
     * 绑定给用户id
     */
    private Long toBindingUserId;

    /**
     * 操作人
     */
    private OperatorType operatorType;

    /**
     * 绑定|转移 | 回收原因   备注
     */
    private String reason;
}
