/** Stand-in for the maker's Jackson utility (com.kuaike.common), written from how this code uses it. */
package com.kuaike.common.utils;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON 工具（Jackson）：日期按毫秒时间戳，忽略未知字段
 */
public final class JacksonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JacksonUtil() {
    }

    /**
     * 对象转 JSON 文本，null 返回 null
     */
    public static String obj2Str(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("对象转JSON失败: " + e.getMessage(), e);
        }
    }

    /**
     * JSON 文本转对象，空文本返回 null
     */
    public static <T> T str2Obj(String str, Class<T> cls) throws IOException {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        return MAPPER.readValue(str, cls);
    }

    /**
     * 对象转 Map（字段名 -> 值，日期转为毫秒时间戳），null 返回 null
     */
    public static Map<String, Object> toMap(Object obj) {
        if (obj == null) {
            return null;
        }
        return MAPPER.convertValue(obj, new TypeReference<Map<String, Object>>() {
        });
    }
}
