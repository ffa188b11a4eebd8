package cn.mirevo.crm.jyxb.dto.resp;

import lombok.Data;

/**
 * 试听课排行榜-去重搜索结果（HomePageService.distinctSearch 尚无实现，调用方未使用任何字段）
 */
@Data
public class DistinctSearchResp {
}
