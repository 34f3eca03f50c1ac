/*
 * Boots the full Spring context and checks that each service interface resolves to its
 * implementation class and that the job and OSS client beans exist.
 */
package com.brivitra.scheduler;

import static org.assertj.core.api.Assertions.assertThat;

import com.aliyun.oss.OSS;
import com.brivitra.scheduler.job.SaasBillJob;
import com.brivitra.scheduler.service.OrderService;
import com.brivitra.scheduler.service.UploadFileService;
import com.brivitra.scheduler.service.impl.OrderServiceImpl;
import com.brivitra.scheduler.service.impl.UploadFileServiceImpl;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Excluding SchedulerxAutoConfigure keeps the SchedulerX worker out, so the context loads with no
 * SchedulerX server.
 */
@SpringBootTest(properties = "spring.autoconfigure.exclude=com.alibaba.schedulerx.SchedulerxAutoConfigure")
class UnipaySchedulerApplicationTest {

    @Autowired
    private OrderService orderService;
    @Autowired
    private UploadFileService uploadFileService;
    @Autowired
    private SaasBillJob saasBillJob;
    @Autowired
    private OSS ossClient;

    @Test
    void contextStartsWithTheRealBeans() {
        // isInstanceOf also passes for a subclass, such as a class-based proxy.
        assertThat(orderService).isInstanceOf(OrderServiceImpl.class);
        assertThat(uploadFileService).isInstanceOf(UploadFileServiceImpl.class);
        assertThat(saasBillJob).isNotNull();
        assertThat(ossClient).isNotNull();
    }
}
