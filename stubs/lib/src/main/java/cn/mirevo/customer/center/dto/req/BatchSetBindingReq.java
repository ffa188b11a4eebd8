/** Stand-in for the maker's customer center (cn.mirevo.customer.center): batch request to bind/unbind members; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req;

import com.google.common.base.Preconditions;
import org.apache.commons.lang3.StringUtils;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 批量设置客户的绑定成员
 */
@Data
public class BatchSetBindingReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 商户id */
    private Long bizId;

    /** 调用来源 */
    private String source;

    /** 绑定信息 */
    private List<CustomerBindReq> list;

    /**
     * 校验必填参数
     */
    public void validate() {
        Preconditions.checkArgument(bizId != null, "bizId is null");
        Preconditions.checkArgument(list != null, "list is null");
        for (CustomerBindReq req : list) {
            Preconditions.checkArgument(req != null && StringUtils.isNotBlank(req.getCustomerNum()), "customerNum is blank");
            Preconditions.checkArgument(StringUtils.isNotBlank(req.getProductLineId()), "productLineId is blank");
            Preconditions.checkArgument(req.getUserId() != null, "userId is null");
        }
    }
}
