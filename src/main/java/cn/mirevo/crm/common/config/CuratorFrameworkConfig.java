/*
 * Builds the application's shared ZooKeeper client as one started CuratorFramework bean. It points
 * the client at the configured connect string, with fixed session and connection timeouts and a
 * retry policy that never gives up. Spring calls close on it when the context shuts down.
 */
package cn.mirevo.crm.common.config;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryForever;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 配置curator客户端
 */
@Configuration
public class CuratorFrameworkConfig {
    /**
     * Session timeout of 120000 ms, that is two minutes.
     */
    private int sessionTimeoutMs = 2 * 60 * 1000;

    /**
     * Connection timeout of 30000 ms.
     */
    private int connectionTimeoutMs = 30 * 1000;

    @Value("${spring.cloud.zookeeper.connect-string}")
    String zkHostConnectString;


    @Bean(destroyMethod = "close")
    public CuratorFramework curatorFramework() {
        // Retries without a limit, sleeping 3000 ms between attempts.
        RetryPolicy retryPolicy = new RetryForever(3000);
        CuratorFramework curatorFramework = CuratorFrameworkFactory.builder()
                .connectString(zkHostConnectString)
                .sessionTimeoutMs(sessionTimeoutMs)
                .connectionTimeoutMs(connectionTimeoutMs)
                .retryPolicy(retryPolicy)
                .build();

        // Started here, so every bean that receives the client can use it at once.
        curatorFramework.start();
        return curatorFramework;
    }
}
