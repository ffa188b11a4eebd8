package cn.mirevo.crm.jyxb.dto.req;

import lombok.Data;

/**
 * 试听课排行榜请求（HomePageService.trailCourseTop 尚无实现，调用方未使用任何字段）
 */
@Data
public class TrailCourseTopReq {
}
