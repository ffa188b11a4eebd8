/** Stand-in for the maker's customer center (cn.mirevo.customer.center): request to set the stage of a customer; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 设置客户阶段
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SetStageReq extends BaseReq {

    private static final long serialVersionUID = 1L;

    /** 产品线编号 */
    private String productLineId;

    /** 阶段id */
    private Long stageId;

    /** 结束阶段id */
    private Long finalStageId;

    /** 结束原因 */
    private String stageReason;

    /** 备注 */
    private String remark;
}
