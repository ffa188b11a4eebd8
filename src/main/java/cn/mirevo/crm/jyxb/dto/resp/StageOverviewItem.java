package cn.mirevo.crm.jyxb.dto.resp;

import lombok.Data;

/**
 * 阶段总览项（HomePageService.stageOverview 尚无实现，调用方未使用任何字段）
 */
@Data
public class StageOverviewItem {
}
