/** Stand-in for the maker's customer center (cn.mirevo.customer.center): customer-data change in a follow record; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req.follow;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 客户资料变更
 */
@Data
public class LeadsInfoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 更新字段列表 */
    private List<CsFieldUpdateInfo> fields;
}
