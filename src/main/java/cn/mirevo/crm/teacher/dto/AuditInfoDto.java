package cn.mirevo.crm.teacher.dto;

import lombok.Data;

/**
 * 老师最新的审核信息
 */
@Data
public class AuditInfoDto {

    /**
     * 审核记录id
     */
    private Long id;

    /**
     * 审核时间
     */
    private Long verifyTime;

    /**
     * 审核状态
     */
    private Integer status;

    /**
     * 审核通过次数
     */
    private Integer total;
}
