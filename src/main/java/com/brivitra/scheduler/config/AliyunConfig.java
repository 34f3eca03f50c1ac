/*
 * Holds the OSS settings bound by Spring, with Lombok-generated accessors, and builds the OSS
 * client bean from endpoint and the two keys.
 */
package com.brivitra.scheduler.config;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 阿里云oss配置（aliyun.oss.*）
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "aliyun.oss")
public class AliyunConfig {

    private String endpoint;
    private String accessKeyId;
    private String accessKeySecret;
    private String bucket;
    /**
     * 文件下载地址前缀
     */
    private String downloadUrl;

    /**
     * Spring calls shutdown when the context closes, releasing the client's connections.
     */
    @Bean(destroyMethod = "shutdown")
    public OSS ossClient() {
        return new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
    }
}
