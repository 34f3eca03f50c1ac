/*
 * Stores files in an OSS bucket, builds their download URLs and writes text objects in pieces
 * through appends. uploadFile stores a whole stream under a dated random path using the shared
 * injected client. createSaasFile starts an appendable object at position 0 with a header, and
 * writeSaasFile appends from a position the caller passes in. Each append returns the next
 * position, and the caller must pass it to the following write. getOSSClient builds a new client
 * on every call, which the caller owns and releases through closeOSS.
 */
package com.brivitra.scheduler.service.impl;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.AppendObjectRequest;
import com.aliyun.oss.model.AppendObjectResult;
import com.aliyun.oss.model.ObjectMetadata;
import com.brivitra.scheduler.config.AliyunConfig;
import com.brivitra.scheduler.service.UploadFileService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UploadFileServiceImpl implements UploadFileService {

    private static final Logger log = LoggerFactory.getLogger(UploadFileServiceImpl.class);
    /**
     * saas账单文件存放的oss根目录
     */
    private static final String BASE_PATH = "saas/";

    @Autowired
    private AliyunConfig aliyunConfig;
    @Autowired
    private OSS ossClient;

    @Override
    public String uploadFile(InputStream inputStream, String suffix) {
        String result = null;
        try {
            // The key has the form saas/yyyyMMdd/<random uuid>.<suffix>, so uploads cannot
            // overwrite one another; a null suffix becomes the text "null".
            String path = BASE_PATH + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + "/" + UUID.randomUUID() + "." + suffix;
            ossClient.putObject(aliyunConfig.getBucket(), path, inputStream);
            result = getDownloadURL(path);
        } catch (Exception e) {
            log.error("文件上传到OSS异常：", e);
        }
        return result;
    }

    /**
     * 获取文件访问域名
     * @param key 文件路径
     * @return 文件访问路径
     */
    @Override
    public String getDownloadURL( String key) {
        // Leading slashes are stripped so the join below never yields a double slash; "/a/b.txt"
        // becomes "a/b.txt".
        key = key.replaceFirst("^/+","");
        // A slash is inserted only when the configured base URL does not already end with one.
        return aliyunConfig.getDownloadUrl().endsWith("/") ? (aliyunConfig.getDownloadUrl() + key) : (aliyunConfig.getDownloadUrl() + "/" + key);
    }

    @Override
    public  OSS getOSSClient() {
        return new OSSClientBuilder().build(aliyunConfig.getEndpoint(), aliyunConfig.getAccessKeyId(), aliyunConfig.getAccessKeySecret());
    }

    @Override
    public void closeOSS( OSS client) {
        if (null != client) {
            client.shutdown();
        }
    }

    @Override
    public Long createSaasFile( OSS client, String head, String key) {
        return writeOssFile(client, head, key, 0L);
    }

    @Override
    public Long writeSaasFile( OSS client, String content, String key, Long position) {
        // The position must be the value returned by the previous create or write for this key.
        return writeOssFile(client, content, key, position);
    }

    /**
     * 写文件
     * @param client oss客户端
     * @param content 文件内容
     * @param key oss存放文件路径
     * @param position 追加写入的起始位置
     * @return 下一次追加的起始位置
     */
    private Long writeOssFile( OSS client,  String content, String key,  Long position) {
        ObjectMetadata objectMeta = new ObjectMetadata();
        objectMeta.setContentType("text/plain; charset=utf-8");
        // Content is encoded as UTF-8, so positions count bytes, not characters: appending three
        // CJK characters advances the position by 9.
        AppendObjectRequest appendObjectRequest = new AppendObjectRequest(aliyunConfig.getBucket(), key, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), objectMeta).withPosition(position);
        AppendObjectResult appendObjectResult = client.appendObject(appendObjectRequest);
        return appendObjectResult.getNextPosition();
    }
}
