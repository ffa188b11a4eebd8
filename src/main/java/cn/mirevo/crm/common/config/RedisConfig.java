/*
 * Turns on Spring caching and defines a RedisTemplate with UTF-8 string keys and JSON values. Both
 * plain and hash entries use these serializers. Values are written by
 * GenericJackson2JsonRedisSerializer, which records type information so they read back as their
 * original classes.
 */
package cn.mirevo.crm.common.config;

import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Redis：key 为字符串、value 为 JSON 的 RedisTemplate；@Cacheable 使用 Redis 缓存
 */
@Configuration
@EnableCaching
public class RedisConfig {

    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        if (connectionFactory instanceof LettuceConnectionFactory) {
            // RedisDistributedLock 在取到的连接上 select 库：连接不共享
            ((LettuceConnectionFactory) connectionFactory).setShareNativeConnection(false);
        }
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(connectionFactory);
        // String keys keep entries readable and addressable from other Redis clients.
        redisTemplate.setKeySerializer(StringRedisSerializer.UTF_8);
        redisTemplate.setHashKeySerializer(StringRedisSerializer.UTF_8);
        // A separate serializer instance for hash values works the same way; neither holds
        // per-call state.
        redisTemplate.setValueSerializer(new GenericJackson2JsonRedisSerializer());
        redisTemplate.setHashValueSerializer(new GenericJackson2JsonRedisSerializer());
        return redisTemplate;
    }
}
