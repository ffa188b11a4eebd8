/** Stand-in for the maker's customer center (cn.mirevo.customer.center): one follow record; written from how this code uses it. */
package cn.mirevo.customer.center.dto.resp;

import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 跟进记录
 */
@Data
public class FollowResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 客户编号 */
    private String customerNum;

    /** 跟进时间 */
    private Date followTime;

    /** 操作成员id */
    private Long userId;

    /** 来源 */
    private String source;

    /** 企微成员名称 */
    private String weworkUserName;

    /** 跟进内容 */
    private JsonContentDto jsonContent;
}
