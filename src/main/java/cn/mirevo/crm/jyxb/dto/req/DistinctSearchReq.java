package cn.mirevo.crm.jyxb.dto.req;

import lombok.Data;

/**
 * 试听课排行榜-去重搜索请求（HomePageService.distinctSearch 尚无实现，调用方未使用任何字段）
 */
@Data
public class DistinctSearchReq {
}
