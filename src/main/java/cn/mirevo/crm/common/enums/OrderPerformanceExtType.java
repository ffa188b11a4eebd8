/*
 * Numbers the kinds of record an order performance entry can point to, codes 1 to 6, with a
 * snake_case name held in desc. There is no lookup map, so resolving a code means scanning
 * values().
 */
package cn.mirevo.crm.common.enums;

public enum OrderPerformanceExtType {
    V3ParentAccount(1, "v3_parent_account"),
    TWithdrawRecord(2, "t_withdraw_record"),
    RefundOrder(3, "refund_order"),
    V3OnlineCourse(4, "v3_online_course"),
    LessonListenRecord(5, "lesson_listen_record"),
    CourseListenCard(6, "course_listen_card"),
    ;
    private Integer type;
    private String desc;

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    OrderPerformanceExtType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }


}
