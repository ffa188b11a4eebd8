package cn.mirevo.crm.jyxb.dto.resp;

import lombok.Data;

/**
 * 试听课排行榜项（HomePageService.trailCourseTop 尚无实现，调用方未使用任何字段）
 */
@Data
public class TrailCourseTopResp {
}
