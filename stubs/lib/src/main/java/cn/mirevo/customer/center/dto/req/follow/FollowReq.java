/** Stand-in for the maker's customer center (cn.mirevo.customer.center): request to add a follow record; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req.follow;

import cn.mirevo.customer.center.dto.req.BaseReq;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Date;

/**
 * 新增跟进记录
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class FollowReq extends BaseReq {

    private static final long serialVersionUID = 1L;

    /** 产品线编号 */
    private String productLineId;

    /** 跟进类型, 见 CustomerFollowType */
    private Integer followType;

    /** 跟进时间 */
    private Date followTime;

    /** 操作成员id */
    private Long userId;

    /** 展示内容 */
    private String viewContent;

    /** 跟进内容 */
    private JsonContentDto jsonContent;
}
