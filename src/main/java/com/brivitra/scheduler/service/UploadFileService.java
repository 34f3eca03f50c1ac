package com.brivitra.scheduler.service;

import com.aliyun.oss.OSS;

import java.io.InputStream;

public interface UploadFileService {
    /**
     * 上传文件
     */
    String uploadFile(InputStream inputStream, String originalName);

    /**
     * 获取oss客户端
     */
    OSS getOSSClient();

    /**
     * 获取下载链接
     */
    String getDownloadURL(String bucketName);

    /**
     * The OSS client is passed in and should be released with closeOSS once the upload steps are
     * done.
     */
    Long createSaasFile(OSS client, String saasId, String fileLength);

    /**
     * The returned id is Long, so a missing result can come back as null.
     */
    Long writeSaasFile(OSS client, String bucketName, String saasFilePath, Long saasFileId);

    void closeOSS(OSS client);
}
