/*
 * Exposes the primary IdGen bean, built from the IdGen.serviceId and IdGen.machineId properties
 * and logged once at creation.
 */
package cn.mirevo.crm.common.config;

import cn.mirevo.crm.common.utils.IdGen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class IdGenConfig {
    private static final Logger log = LoggerFactory.getLogger(IdGenConfig.class);

    @Bean
    @Primary
    public IdGen getIdGen(@Value("${IdGen.serviceId}") Long serviceId, @Value("${IdGen.machineId}") Long machineId) {
        log.info("getIdGen serviceId:{}, machineId:{}", serviceId, machineId);
        // IdGen rejects either id outside 0..31 with IllegalArgumentException, so a bad property
        // value fails bean creation.
        return new IdGen(serviceId, machineId);
    }

}
