package cn.mirevo.crm.jyxb.dto.req;

import lombok.Data;

/**
 * 总览请求（HomePageService.overview 尚无实现，调用方未使用任何字段）
 */
@Data
public class OverviewReq {
}
