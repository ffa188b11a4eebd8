/*
 * Scans five subpackages of cn.mirevo.crm.sal for component classes and checks that the started
 * application context holds exactly one bean assignable to each of them.
 */
package cn.mirevo.crm.sal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.crm.CrmApplication;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;

/**
 * cn.mirevo.crm.sal 的每个服务都随程序启动
 */
@SpringBootTest(classes = CrmApplication.class)
class SalBeansTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void everySalServiceIsInTheRunningProgram() throws Exception {
        // Passing true keeps the default filters, so classes annotated with Component or a
        // stereotype of it, such as Service, are found.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(true);
        List<String> classes = Stream.of("task", "follow", "leads", "stat", "transfer")
            .flatMap(p -> scanner.findCandidateComponents("cn.mirevo.crm.sal." + p).stream())
            .map(BeanDefinition::getBeanClassName).collect(Collectors.toList());
        // Guards against a vacuous pass if the scan finds no class at all.
        assertFalse(classes.isEmpty());
        for (String name : classes) {
            // getBeansOfType also counts subclasses, so a second bean extending the class fails
            // this check just as a missing bean does.
            assertTrue(context.getBeansOfType(Class.forName(name)).size() == 1, name);
        }
    }
}
