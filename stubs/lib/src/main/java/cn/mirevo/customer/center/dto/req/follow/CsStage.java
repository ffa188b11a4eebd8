/** Stand-in for the maker's customer center (cn.mirevo.customer.center): stage in a follow record; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req.follow;

import lombok.Data;

import java.io.Serializable;

/**
 * 跟进记录中的阶段
 */
@Data
public class CsStage implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 阶段id */
    private Long stageId;

    /** 阶段名称 */
    private String stageName;

    /** 阶段值 */
    private String stageValue;

    /** 阶段类型 */
    private Integer type;
}
