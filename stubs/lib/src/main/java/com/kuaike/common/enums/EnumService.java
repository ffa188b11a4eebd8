/** Stand-in for the maker's enum contract (com.kuaike.common), written from how this code uses it. */
package com.kuaike.common.enums;

/**
 * 枚举：取值 + 描述
 */
public interface EnumService {

    int getValue();

    String getDesc();
}
