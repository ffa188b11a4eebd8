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
    @Builder.Default
    private Integer leadsType = LeadsType.TEMP_LIB.getValue();

    /**
     * 绑定用户id
     */
    private Long bindingUserId;

    /**
     * 可分配量
     */
    @Builder.Default
    private Integer capacity = 0;

    /**
     * 跟进时长
     */
    @Builder.Default
    private Integer followPeriod = 0;

    /**
     * 跟进阶段时长
     */
    @Builder.Default
    private Integer followStagePeriod = 0;

    /**
     * 跟转化时长
     */
    @Builder.Default
    private Integer contractPeriod = 0;

    /**
     * 回收处理方式
     */
    @Builder.Default
    private Integer recycleHandleType = 1;
}
