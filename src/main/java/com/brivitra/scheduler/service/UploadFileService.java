package com.brivitra.scheduler.service;

import com.aliyun.oss.OSS;

import java.io.InputStream;

public interface UploadFileService {
    /**
     * 上传文件
     */
    String uploadFile(InputStream inputStream, String suffix);

    /**
     * 获取oss客户端
     */
    OSS getOSSClient();

    /**
     * 获取下载链接
     */
    String getDownloadURL(String key);

    /**
     * The OSS client is passed in and should be released with closeOSS once the upload steps are
     * done.
     */
    Long createSaasFile(OSS client, String head, String key);

    /**
     * Appends content at position and returns the position for the next append.
     */
    Long writeSaasFile(OSS client, String content, String key, Long position);

    void closeOSS(OSS client);
}
