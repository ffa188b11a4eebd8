/*
 * Carries to-do counts of students, grouped by recent lessons and low balances, and of leads that
 * are waiting for follow-up or release.
 */
package cn.mirevo.crm.jyxb.dto.resp;

import lombok.Data;

/**
 * None of these Long counts has a default, so a count left unset stays null, not zero.
 */
@Data
public class TodoTaskResp {
    /**
     * 最近 3 天上课的学员
     *
     */
    private Long latest3dayLearnCount;

    /**
     * 最近7天上课但是未评价的学员
     */
    private Long todayArrangeCount;

    /**
     * 待跟进线索
     */
    private Long waitFollowCount;

    /**
     * 6课及以下的学员
     */
    private Long lowConsumerCount;

    /**
     * 账户剩余1000元以内的学员
     */
    private Long accountRemainLess1000Count;

    /**
     * 待释放线索
     */
    private Long readyToReleaseCount;

    /**
     * 30天后拨打的线索
     */
    private Long alreadyReleaseIn30Count;
}
