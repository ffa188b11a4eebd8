/*
 * Registers a single default RestTemplate bean, with no custom timeouts or interceptors, for
 * outbound HTTP calls.
 */
package cn.mirevo.crm.common.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * 调用家有学霸等外部 HTTP 服务
 */
@Configuration
public class RestTemplateConfig {

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
