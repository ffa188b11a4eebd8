/*
 * Names the kinds of account, each with a lowercase type string and a label. getByType resolves a
 * stored type string to its constant through a map filled when the class loads.
 */
package cn.mirevo.crm.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum JyxbAccountType {
    BALANCE("balance","余额账户"),
    FROZEN("frozen","冻结账户"),
    AWARDS("awards","奖励账户"),
    REL_ACCOUNT("relation","关系账户"),
    INCOMING("incoming","待收入账户"),
    RED_ENVELOPE("red_envelope","红包账户"),
    XUEBA_COIN("xueba_coin","学霸币账户"),
    XUEBA_COIN_FROZEN("xueba_coin_frozen","学霸币冻结账户"),
    ORG_REL_ACCOUNT("org_relation","机构关系账户"),
    ;

    private String type;
    private String desc;

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    JyxbAccountType(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    private static final Map<String, JyxbAccountType> CACHE;
    static {
        // toMap throws if two constants share a type string, so a duplicate added here would make
        // the class fail to initialise.
        CACHE = Arrays.stream(values()).collect(Collectors.toMap(a -> a.getType(), a -> a));
    }

    /**
     * The match is exact and case-sensitive, so "balance" gives BALANCE, while "BALANCE" or an
     * unknown string gives null.
     */
    public static JyxbAccountType getByType(String type){
        return CACHE.get(type);
    }

}
