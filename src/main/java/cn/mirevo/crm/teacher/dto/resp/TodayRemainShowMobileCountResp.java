package cn.mirevo.crm.teacher.dto.resp;

import lombok.Data;

/**
 * 今日剩余展示手机号次数 rsp
 */
@Data
public class TodayRemainShowMobileCountResp {

    /**
     * 剩余次数
     */
    private Integer remainCount;

}
