/*
 * Lists the write-off types of lesson-consumption records, each with an optional source OrderType,
 * an integer code and a label. A map built at class load turns an OrderType into its write-off
 * type, and a helper returns the codes excluded from commission. Constants with a null OrderType,
 * such as LIVE_COURSE_REFUND, are left out of that map and so can never be found through
 * getByOrderType.
 */
package cn.mirevo.crm.sal.performance.enums;

import cn.mirevo.crm.jyxb.enums.OrderType;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 课耗记录核销类型
 */
public enum WriteOffTypeEnum {

    /**
     * 课耗记录对应的核销类型
     */
    DEDUCTION_OP_ACCOUNT(OrderType.DEDUCTION_OP_ACCOUNT, 1, "后台扣款"),
    LIVE_COURSE(OrderType.LIVE_COURSE, 2, "直播课购课费用"),
    GIFT(OrderType.GIFT, 3, "用户打赏"),
    // 直播课购课退款没有对应的OrderType
    LIVE_COURSE_REFUND(null, 5, "直播课购课退款"),
    WITHDRAW_REFUND(OrderType.WITHDRAW, 6, "学生账户退款"),
    CANCEL_WITHDRAW_REFUND((OrderType)null, 7, "取消学生账户退款"),
    ONLINE_COURSE(OrderType.ONLINE_COURSE, 8, "一对一课时费"),
    TEAM_CLASS_COURSE(OrderType.TEAM_CLASS_COURSE, 9, "临时班课课时费"),
    ONLINE_QUESTION_REFUND(null, 10, "一对一在线答疑退款"),
    RECHARGE_CARD_REFUND(OrderType.RECHARGE_CARD_EXPIRED, 11, "月卡季卡到期退款"),
    COURSE_CHANGE(OrderType.COURSE_CHANGE, 12, "换课中心购买课程核销"),
    ;

    private OrderType orderType;
    private Integer code;
    private String desc;

    /**
     * 过滤orderType不为空的数据
     */
    private static final Map<OrderType, WriteOffTypeEnum> MAP = Arrays.stream(values())
            .filter(t -> t.getOrderType() != null)
            .collect(Collectors.toMap(WriteOffTypeEnum::getOrderType, Function.identity()));

    WriteOffTypeEnum(OrderType orderType, Integer code, String desc){
        this.orderType = orderType;
        this.code = code;
        this.desc = desc;
    }

    /**
     * Returns null for an OrderType that none of the eight constants with a non-null OrderType
     * carries.
     */
    public static WriteOffTypeEnum getByOrderType(OrderType orderType) {
        return MAP.get(orderType);
    }

    /**
     * 返回不支持提成的核销类型code
     */
    public static List<Integer> unSupportRoyalty() {
        // Builds a fresh mutable list on each call, here codes 2, 5, 6 and 7, so callers may
        // modify it without affecting later calls.
        return Lists.newArrayList(LIVE_COURSE.getCode(),
                LIVE_COURSE_REFUND.getCode(),
                WITHDRAW_REFUND.getCode(),
                CANCEL_WITHDRAW_REFUND.getCode()
                );
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public Integer getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
