/*
 * Uploads a small CSV through UploadFileService to the OSS stub server and reads it back from the
 * returned URL, then checks how getDownloadURL joins prefix and path.
 */
package com.brivitra.scheduler.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.brivitra.scheduler.stub.LocalRun;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(properties = "spring.autoconfigure.exclude=com.alibaba.schedulerx.SchedulerxAutoConfigure")
class UploadFileServiceTest {

    @Autowired
    private UploadFileService uploadFileService;

    @BeforeAll
    static void startStandIns() throws IOException {
        LocalRun.startStandIns("stubs/data.json");
    }

    @Test
    void uploadFileReturnsTheDownloadUrlOfTheStoredFile() throws IOException {
        String url = uploadFileService.uploadFile(new ByteArrayInputStream("a,b\n".getBytes(StandardCharsets.UTF_8)), "csv");

        // Only the prefix, the saas/ folder and the suffix are fixed; the file name between them
        // is not checked.
        assertThat(url).startsWith("http://127.0.0.1:9000/unipay-bill/saas/").endsWith(".csv");
        try (InputStream in = URI.create(url).toURL().openStream()) {
            // Bytes come back unchanged, trailing newline included.
            assertThat(new String(in.readAllBytes(), StandardCharsets.UTF_8)).isEqualTo("a,b\n");
        }
    }

    @Test
    void getDownloadUrlJoinsWithASingleSlash() {
        // A key that starts with / still gives one slash after the prefix.
        assertThat(uploadFileService.getDownloadURL("/saas/1.csv")).isEqualTo("http://127.0.0.1:9000/unipay-bill/saas/1.csv");
    }
}
