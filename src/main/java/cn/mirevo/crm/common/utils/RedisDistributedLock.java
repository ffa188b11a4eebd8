/*
 * Provides an exclusive lock shared through Redis. lock atomically sets a prefixed key only if it
 * is absent, with an expiry, and polls with a fixed sleep until it succeeds or its retry budget
 * runs out, then throws BusinessException. unlock deletes the key. Each call borrows a connection
 * from the template's factory, selects the configured database and releases the connection in
 * finally. Lock and unlock must be given the same key, because both prepend the same prefix.
 */
package cn.mirevo.crm.common.utils;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import javax.annotation.Resource;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisStringCommands;
import org.springframework.data.redis.core.RedisConnectionUtils;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.types.Expiration;
import org.springframework.stereotype.Component;

/**
 * 分布式锁
 */
@Component
public class RedisDistributedLock {
    private static final Logger log = LoggerFactory.getLogger(RedisDistributedLock.class);

    @Resource
    private RedisTemplate<String, Object> redisTemplate;
    /**
     * Prepended to every key, in lock and unlock alike.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisPrefix;
    /**
     * Selected on each borrowed connection so that locks always land in this database.
     */
    @Value("${spring.redis.database}")
    private int redisDBIndex;

    /**
     * 获取分布式排它锁
     *
     * @param key          the key 锁
     * @param retry        获取不到锁时重复获取的次数
     * @param expireSecs   超时时间
     * @param sleepMills   当前线程在循环获取锁时的休眠时间
     */
    public void lock(String key, final int retry, long expireSecs, long sleepMills) {
        // Key bytes come from getBytes with the platform charset, as in unlock, so both calls
        // address the same Redis key.
        String lock = redisPrefix + key;
        log.debug("RedisDistributedLock.lock.key:{}, retry:{}, expireSecs:{}, sleepMills:{}",
                lock, retry, expireSecs, sleepMills);
        RedisConnection connection = redisTemplate.getConnectionFactory().getConnection();
        try {
            connection.select(redisDBIndex);
            int retryCount = 0;
            // SET with NX and EX in one command: acquiring the lock and setting its expiry cannot
            // be separated, and a holder that never unlocks loses the lock after expireSecs.
            while (!connection.set(lock.getBytes(), "".getBytes(),
                    Expiration.seconds(expireSecs),
                    RedisStringCommands.SetOption.SET_IF_ABSENT)) {
                // With a retry of zero or less, a single failed attempt throws at once, without
                // sleeping.
                if (retry <= NumberUtils.INTEGER_ZERO) {
                    log.error("RedisDistributedLock. get lock failed, lock.key:{}, retry:{}, retryCount:{}",
                            lock, retry, retryCount);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请稍后重试");
                }
                // The counter counts sleeps, not attempts. For example, retry 2 with sleepMills
                // 100 gives four set attempts and three 100 ms sleeps, about 300 ms of waiting,
                // before this throws.
                if (retryCount > retry) {
                    log.error("RedisDistributedLock.lock.key:{}, retry:{}, retryCount:{}", lock, retry, retryCount);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请稍后重试");
                }
                retryCount++;
                Thread.sleep(sleepMills);
                log.debug("RedisDistributedLock.lock.key:{}, retry:{}, sleepCount:{}", lock, retry, retryCount);
            }
            log.debug("RedisDistributedLock. get lock succss.key:{}, retry:{}, sleepCount:{}",
                    lock, retry, retryCount);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the failure becomes a BusinessException, so
            // callers further up can still see it.
            log.error("RedisDistributedLock.lock:{}, e:{}", lock, ExceptionUtils.getStackTrace(e));
            //恢复中断
            Thread.currentThread().interrupt();
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请稍后重试");
        } finally {
            // Runs on success, failure and interrupt alike, returning the connection to the
            // factory.
            RedisConnectionUtils.releaseConnection(connection, redisTemplate.getConnectionFactory());
            log.debug("RedisDistributedLock.lock release connection success");
        }
    }

    /**
     * 获取分布式排它锁，锁的值为 value
     *
     * @param key          the key 锁
     * @param value        锁的值
     * @param retry        获取不到锁时重复获取的次数
     * @param expireSecs   超时时间
     * @param sleepMills   当前线程在循环获取锁时的休眠时间
     */
    public void lock(String key, String value, final int retry, long expireSecs, long sleepMills) {
        // Follows the same acquire, retry and release flow as the other lock, but stores the given
        // value under the key.
        String lock = redisPrefix + key;
        // A null value becomes a zero-length value.
        byte[] lockValue = (value == null ? "" : value).getBytes();
        log.debug("RedisDistributedLock.lock.key:{}, value:{}, retry:{}, expireSecs:{}, sleepMills:{}",
                lock, value, retry, expireSecs, sleepMills);
        RedisConnection connection = redisTemplate.getConnectionFactory().getConnection();
        try {
            connection.select(redisDBIndex);
            int retryCount = 0;
            while (!connection.set(lock.getBytes(), lockValue,
                    Expiration.seconds(expireSecs),
                    RedisStringCommands.SetOption.SET_IF_ABSENT)) {
                if (retry <= NumberUtils.INTEGER_ZERO) {
                    log.error("RedisDistributedLock. get lock failed, lock.key:{}, retry:{}, retryCount:{}",
                            lock, retry, retryCount);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请稍后重试");
                }
                if (retryCount > retry) {
                    log.error("RedisDistributedLock.lock.key:{}, retry:{}, retryCount:{}", lock, retry, retryCount);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请稍后重试");
                }
                retryCount++;
                Thread.sleep(sleepMills);
                log.debug("RedisDistributedLock.lock.key:{}, retry:{}, sleepCount:{}", lock, retry, retryCount);
            }
            log.debug("RedisDistributedLock. get lock succss.key:{}, retry:{}, sleepCount:{}",
                    lock, retry, retryCount);
        } catch (InterruptedException e) {
            log.error("RedisDistributedLock.lock:{}, e:{}", lock, ExceptionUtils.getStackTrace(e));
            //恢复中断
            Thread.currentThread().interrupt();
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请稍后重试");
        } finally {
            RedisConnectionUtils.releaseConnection(connection, redisTemplate.getConnectionFactory());
            log.debug("RedisDistributedLock.lock release connection success");
        }
    }

    /**
     * Deletes the prefixed key whatever value it holds. If the delete throws after a connection
     * was obtained, the error is logged and the delete is tried once more on that connection. An
     * exception from that second try propagates after the connection is released.
     */
    public void unlock(String key) {
        RedisConnection connection = null;
        String lock = redisPrefix + key;
        try {
            // If getConnection itself fails, connection stays null, so nothing is retried or
            // released.
            connection = redisTemplate.getConnectionFactory().getConnection();
            connection.select(redisDBIndex);
            connection.del(lock.getBytes());
            log.debug("unlock.key:{} success", key);
        } catch (Exception e) {
            log.error("RedisDistributedLock.unlock:{}, e:{}", key, ExceptionUtils.getStackTrace(e));
            if (connection != null) {
                connection.del(lock.getBytes());
                log.debug("RedisDistributedLock.unlock:success:key:{}", key);
            }
        } finally {
            if (connection != null) {
                RedisConnectionUtils.releaseConnection(connection, redisTemplate.getConnectionFactory());
                log.debug("RedisDistributedLock.unlock release connection success");
            }
        }
    };
}
