/** Stand-in for the maker's SCRM notice type (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.enums;

/**
 * 消息通知类型
 */
public enum NoticeType {

    /** 回访预约提醒 */
    CRM_APPOINTMENT(1),
    /** 待开课提醒 */
    BOOK_COURSE(2),
    /** 学员缺课提醒 */
    MISS_COURSE(3),
    ;

    private final int type;

    NoticeType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
