/*
 * Starts the scheduler as a Spring Boot application, either directly through main or as a WAR
 * deployed in a servlet container.
 */
package com.brivitra.scheduler;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

@SpringBootApplication
public class UnipaySchedulerApplication extends SpringBootServletInitializer {

    public static void main(String[] args) {
        SpringApplication.run(UnipaySchedulerApplication.class, args);
    }

    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
        // When deployed as a WAR, the container calls configure, so this registers the same source
        // class that main passes to run.
        return builder.sources(UnipaySchedulerApplication.class);
    }
}
