/** Stand-in for the maker's JSON utility (com.kuaike.common), written from how this code uses it. */
package com.kuaike.common.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON 工具：转文本失败时不抛异常（用于日志）
 */
public final class JsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JsonUtil() {
    }

    /**
     * 对象转 JSON 文本；无法转换时返回 String.valueOf(obj)
     */
    public static String toStr(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            return String.valueOf(obj);
        }
    }
}
