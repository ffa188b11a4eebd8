package cn.mirevo.crm.common.dto.transfer;

import cn.mirevo.crm.common.enums.LeadsType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 转移规则存储
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TransferRulesDto {

    /**
     * 转移规则对应的线索类型
     */
    private Integer leadsType = LeadsType.TEMP_LIB.getValue();

    /**
     * 绑定用户id
     */
    private Long bindingUserId;

    /**
     * 可分配量
     */
    private Integer capacity = 0;

    /**
     * 跟进时长
     */
    private Integer followPeriod = 0;

    /**
     * 跟进阶段时长
     */
    private Integer followStagePeriod = 0;

    /**
     * 跟转化时长
     */
    private Integer contractPeriod = 0;

    /**
     * 回收处理方式
     */
    private Integer recycleHandleType = 1;
}
