package cn.mirevo.crm.jyxb.dto.resp;

import lombok.Data;

/**
 * 人效排行榜项（HomePageService.top 尚无实现，调用方未使用任何字段）
 */
@Data
public class TopResp {
}
