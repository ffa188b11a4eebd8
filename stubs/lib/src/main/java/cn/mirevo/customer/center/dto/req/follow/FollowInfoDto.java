/** Stand-in for the maker's customer center (cn.mirevo.customer.center): the follow-up part of a follow record; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req.follow;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 跟进信息
 */
@Data
public class FollowInfoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 跟进方式 */
    private Integer type;

    /** 跟进内容 */
    private String remark;

    /** 关联通话记录编号 */
    private String callRecordId;

    /** 预约时间 */
    private Date appointmentTime;

    /** 跟进人 */
    private Long createBy;

    /** 附件 */
    private List<CsAttachInfoDto> attachments;
}
