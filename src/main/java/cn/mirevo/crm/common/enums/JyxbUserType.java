/*
 * Maps integer user-type codes from -1 to 6 to constants. typeOf resolves a code through a map
 * built at class load, and isType compares the result with an expected constant.
 */
package cn.mirevo.crm.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum JyxbUserType {
    NONE(-1),
    STUDENT(0),
    TEACHER(1),
    ADMIN(2),
    SYSTEM(3),
    /**
     * 企业用户
     */
    ENTERPRISE(4),
    /**
     * 合作方（第三方应用）
     */
    PARTNER(5),
    ORGANIZATION(6),
    ;
    private int type;

    private static Map<Integer, JyxbUserType> map = Arrays.asList(JyxbUserType.values()).stream()
            .collect(Collectors.toMap(JyxbUserType::getType, it->it));
    JyxbUserType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * typeOf(-1) returns NONE, but a code with no constant, such as 7, returns null rather than
     * NONE.
     */
    public static JyxbUserType typeOf(int val) {
        return map.get(val);
    }
    /**
     * A null result never equals a constant, so an unknown code gives false even when NONE is
     * passed.
     */
    public static boolean isType(JyxbUserType type, int value) {
        return  typeOf(value) == type;
    }

}
