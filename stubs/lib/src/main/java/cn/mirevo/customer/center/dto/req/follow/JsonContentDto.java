/** Stand-in for the maker's customer center (cn.mirevo.customer.center): content of a follow record (stored as JSON); written from how this code uses it. */
package cn.mirevo.customer.center.dto.req.follow;

import lombok.Data;

import java.io.Serializable;

/**
 * 跟进记录内容
 */
@Data
public class JsonContentDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 跟进信息 */
    private FollowInfoDto followInfo;

    /** 阶段变更 */
    private StageInfoDto stageInfo;

    /** 标签变更 */
    private TagInfoDto tagInfo;

    /** 客户资料变更 */
    private LeadsInfoDto leadsInfo;

    /** 绑定释放 */
    private LeadTransferDto leadTransfer;

    /** 线索刷新 */
    private LeadRefreshDto leadRefresh;
}
