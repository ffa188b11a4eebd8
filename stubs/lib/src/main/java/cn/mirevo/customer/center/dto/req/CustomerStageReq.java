/** Stand-in for the maker's customer center (cn.mirevo.customer.center): one customer in a batch stage request; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 批量设置阶段中的一个客户
 */
@Data
public class CustomerStageReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 客户编号 */
    private String customerNum;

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
