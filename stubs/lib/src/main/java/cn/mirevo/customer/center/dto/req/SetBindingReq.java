/** Stand-in for the maker's customer center (cn.mirevo.customer.center): request to bind/unbind a member to a customer (also the query of bindings); written from how this code uses it. */
package cn.mirevo.customer.center.dto.req;

import com.google.common.base.Preconditions;
import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Date;

/**
 * 设置客户的绑定成员
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SetBindingReq extends BaseReq {

    private static final long serialVersionUID = 1L;

    /** 产品线编号 */
    private String productLineId;

    /** 绑定成员id */
    private Long userId;

    /** 是否解绑: 0 绑定, 1 解绑 */
    private Integer isDeleted;

    /** 解绑时间 */
    private Date deleteTime;

    /**
     * 校验必填参数
     */
    public void validate() {
        Preconditions.checkArgument(getBizId() != null, "bizId is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(getCustomerNum()), "customerNum is blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(productLineId), "productLineId is blank");
        Preconditions.checkArgument(userId != null, "userId is null");
    }
}
