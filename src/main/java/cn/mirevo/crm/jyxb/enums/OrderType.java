/*
 * Names each order kind by a wire string and gives each kind two traits: a UserOrderMode and
 * whether the kind counts as a recharge. Constants without a body keep the defaults declared
 * below; the others override one or both methods in a body of their own. When the class loads, the
 * static block walks every constant once to build a string-to-constant lookup and the list of
 * recharge strings, so typeOf, isType and getRechargeTypes only read prepared data afterwards.
 * isFirstPay and isFinal are fixed membership tests over hand-picked constants.
 */
package cn.mirevo.crm.jyxb.enums;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public enum OrderType {

    /**
     * Constants with a body are anonymous subclasses of OrderType, so compare them with == or
     * getDeclaringClass(), not getClass().
     */
    RECHARGE("recharge") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }

        @Override
        public boolean isRechargeType() {
            return true;
        }
    },
    RECHARGE_COLLAGE("recharge-collage") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }

        @Override
        public boolean isRechargeType() {
            return true;
        }
    },
    /**
     * RED_ENVELOPE overrides only userOrderMode, so, like most overriding constants, it keeps the
     * default false from isRechargeType.
     */
    RED_ENVELOPE("red_envelope") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }
    },

    RED_ENVELOPE_REFUND("red_envelope_refund") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }
    },

    RECEIVING_RED_ENVELOPE("receiving_red_envelope") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }
    },

    /**
     * The constants from here to SERIES_COURSE_ITEM_REFUND have no body, so they report
     * BUYER_SELLER and are not recharge types.
     */
    ONLINE_COURSE("online-course"),
    CLASS_COURSE("class-course"),
    TEAM_CLASS_COURSE("team-class-course"),
    SERIES_COURSE("series-course"),

    SERIES_COURSE_ITEM("s-course-item"),
    SERIES_COURSE_REFUND("s-course-refund"),

    SERIES_COURSE_ITEM_REFUND("s-course-item-refund"),

    PURCHASE_GOODS("purchase-goods") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.BOTH;
        }
    },
    PURCHASE_GOODS_V2("purchase-goods-v2") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.BOTH;
        }
    },
    WITHDRAW("withdraw") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }
    },

    PURCHASE_DEVICE("purchase-device") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.BOTH;
        }
    },

    DEVICE_REFUND("device-refund") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.BOTH;
        }
    },

    GOODS_REFUND("goods_refund") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }
    },

    ADD_OP_ACCOUNT("op_account") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.BUYER_SELLER;
        }
    },

    DEDUCTION_OP_ACCOUNT("deduction_op_account") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.BUYER_SELLER;
        }
    },


    /**
     * The five first-pay kinds from here to DUXIAOMAN_FIRST_PAY are all recharge types and are
     * exactly the set that isFirstPay checks.
     */
    EVEREST_FACTORING_FIRST_PAY("everest-factoring-first-pay") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }

        @Override
        public boolean isRechargeType() {
            return true;
        }
    },

    EVEREST_CARD_FIRST_PAY("everest-card-first-pay") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }

        @Override
        public boolean isRechargeType() {
            return true;
        }
    },

    HUIFINTECH_FIRST_PAY("huifintech-first-pay") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }

        @Override
        public boolean isRechargeType() {
            return true;
        }
    },

    FENQILE_FIRST_PAY("fenqile-first-pay") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }

        @Override
        public boolean isRechargeType() {
            return true;
        }
    },

    DUXIAOMAN_FIRST_PAY("duxiaoman-first-pay") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }

        @Override
        public boolean isRechargeType() {
            return true;
        }
    },
    LIVE_COURSE("live_course") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.BUYER_SELLER;
        }
    },
    LIVE_COURSE_MATERIALS("live_course_materials"),

    DEPOSIT("deposit"),

    LIVE_COURSE_REWARD("live_course_reward"),

    ACTIVITY_BONUS("activity_bonus"),

    PARTNER_BAIL("partner-bail") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }
    },

    GIFT("gift"),

    COURSE_BURST("course_burst") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }
    },

    SPECIAL_EFFECT("special_effect") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }
    },
    CONSUME_SPECIAL_EFFECT("consume_special_effect") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }
    },

    ASSIST_GROUP_BARGAIN("assist_group_bargain") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }

        @Override
        public boolean isRechargeType() {
            return true;
        }
    },

    /**
     * 充值卡过期
     */
    RECHARGE_CARD_EXPIRED("recharge_card_expired") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }
    }

    ,
    PPT_V2("ppt-goods-v2") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.BOTH;
        }
    },

    COURSE_CHANGE("course_change") {
        @Override
        public UserOrderMode userOrderMode() {
            return UserOrderMode.NONE;
        }
    };

    /**
     * The wire string; typeOf keys on it, so every constant needs a distinct value.
     */
    private String type;
    private static Map<String, OrderType> map;
    private static List<String> rechargeOrderTypes;

    static {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two constants
        // sharing a type string would make class initialization fail.
        map = Arrays.asList(OrderType.values()).stream().collect(Collectors.toMap(OrderType::getType, it -> it));
        // Collects, in declaration order, the eight strings whose isRechargeType is true:
        // recharge, recharge-collage, the five first-pay kinds and assist_group_bargain.
        rechargeOrderTypes = Arrays.asList(OrderType.values()).stream()
                .filter(OrderType::isRechargeType).map(OrderType::getType).collect(Collectors.toList());
    }

    OrderType(String type) {
        this.type = type;
    }

    /**
     * Returns the list built when the class loads, not a copy.
     */
    public static List<String> getRechargeTypes() {
        return rechargeOrderTypes;
    }

    public String getType() {
        return type;
    }

    /**
     * This is the default for constants without an override; the bodies above return NONE or BOTH
     * where they differ.
     */
    public UserOrderMode userOrderMode() {
        return UserOrderMode.BUYER_SELLER;
    }

    /**
     * Only the eight constants that override this method return true.
     */
    public boolean isRechargeType() {
        return false;
    }

    /**
     * Matches the wire string exactly and case-sensitively; an unknown string gives null. For
     * example, "recharge" gives RECHARGE, while "RECHARGE" gives null.
     */
    public static OrderType typeOf(String value) {
        return map.get(value);
    }

    /**
     * Compares by identity after the lookup, so an unknown value yields null and matches only when
     * type itself is null.
     */
    public static boolean isType(OrderType type, String value) {
        return typeOf(value) == type;
    }

    /**
     * A null order type counts as not first-pay instead of throwing.
     */
    public static boolean isFirstPay(OrderType orderType) {
        if (orderType == null) {
            return false;
        }

        // Builds a new five-element list on each call and tests membership with equals, which for
        // enums is identity.
        return Lists.newArrayList(
                OrderType.EVEREST_FACTORING_FIRST_PAY,
                OrderType.EVEREST_CARD_FIRST_PAY,
                OrderType.HUIFINTECH_FIRST_PAY,
                OrderType.FENQILE_FIRST_PAY,
                OrderType.DUXIAOMAN_FIRST_PAY
        ).contains(orderType);
    }

    /**
     * Null returns false; otherwise the result is true only for RECHARGE, LIVE_COURSE, both
     * goods-purchase kinds, SERIES_COURSE and CLASS_COURSE.
     */
    public static boolean isFinal(OrderType orderType) {
        if (orderType == null) {
            return false;
        }

        return (orderType == RECHARGE)
                || (orderType == LIVE_COURSE)
                || (orderType == PURCHASE_GOODS_V2)
                || (orderType == PURCHASE_GOODS)
                || (orderType == SERIES_COURSE)
                || (orderType == CLASS_COURSE);
    }
}
