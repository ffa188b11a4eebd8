/*
 * Builds an Elasticsearch TransportClient for index administration and exposes its indices admin
 * API as a separate bean, so both beans share one client connection.
 */
package cn.mirevo.crm.common.config;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Elasticsearch 索引管理用的 TransportClient（RestHighLevelClient 由 spring.elasticsearch.uris 自动配置）
 */
@Configuration
public class ElasticsearchConfig {

    @Bean(destroyMethod = "close")
    public TransportClient transportClient(@Value("${elasticsearch.transport.host}") String host,
                                           @Value("${elasticsearch.transport.port}") int port,
                                           @Value("${elasticsearch.cluster-name}") String clusterName) throws UnknownHostException {
        // The cluster name must match the server's, or the client will not join the cluster.
        Settings settings = Settings.builder().put("cluster.name", clusterName).build();
        TransportClient client = new PreBuiltTransportClient(settings);
        // Host name lookup happens at bean creation, so an unresolvable host throws
        // UnknownHostException and aborts startup.
        client.addTransportAddress(new TransportAddress(InetAddress.getByName(host), port));
        return client;
    }

    @Bean
    public IndicesAdminClient indicesAdminClient(TransportClient transportClient) {
        // Derived from the same client, so it stops working once the client bean is closed on
        // shutdown.
        return transportClient.admin().indices();
    }
}
