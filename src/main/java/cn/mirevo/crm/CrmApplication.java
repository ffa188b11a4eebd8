/*
 * Boots the Spring application, loads the Dubbo provider XML from the classpath, and registers
 * Dubbo services found under the CRM package.
 */
package cn.mirevo.crm;

import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ImportResource;

/**
 * CRM 服务提供者启动类
 */
@ImportResource("classpath:dubbo-provider.xml")
@EnableDubbo(scanBasePackages = "cn.mirevo.crm")
@SpringBootApplication(scanBasePackages = {"cn.mirevo.crm", "com.kuaike", "cn.mirevo.customer"})
public class CrmApplication {

    // Blocks until the context is built; a failing bean stops startup here.
    public static void main(String[] args) {
        SpringApplication.run(CrmApplication.class, args);
    }
}
