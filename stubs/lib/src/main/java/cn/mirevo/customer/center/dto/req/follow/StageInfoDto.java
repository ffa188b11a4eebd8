/** Stand-in for the maker's customer center (cn.mirevo.customer.center): stage change in a follow record; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req.follow;

import lombok.Data;

import java.io.Serializable;

/**
 * 阶段变更
 */
@Data
public class StageInfoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 更新前阶段 */
    private CsStage oldStage;

    /** 更新后阶段 */
    private CsStage newStage;
}
