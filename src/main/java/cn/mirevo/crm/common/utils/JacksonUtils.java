/*
 * Holds one eagerly created ObjectMapper, shared by every caller through getInstance(); it ignores
 * unknown JSON properties on read and leaves out null fields on write.
 */
package cn.mirevo.crm.common.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Jackson 单例：共用一个配置好的 ObjectMapper（忽略未知字段，不输出 null 字段）
 */
public final class JacksonUtils {

    private static final JacksonUtils INSTANCE = new JacksonUtils();

    private final ObjectMapper objectMapper;

    private JacksonUtils() {
        objectMapper = new ObjectMapper();
        // Extra fields in incoming JSON are dropped instead of raising an error.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // e.g. an object whose only field, name, is null is written as {} rather than
        // {"name":null}.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    public static JacksonUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the shared mapper itself, so any setting changed through it affects every other user
     * of this class.
     */
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /**
     * 对象转 JSON 字符串
     */
    public String writeValueAsString(Object value) throws JsonProcessingException {
        return objectMapper.writeValueAsString(value);
    }
}
