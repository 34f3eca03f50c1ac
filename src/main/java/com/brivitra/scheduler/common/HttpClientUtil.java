/*
 * Sends form-encoded POST requests through one shared HttpClient and hands back the status outcome
 * and body as a RequestResult. The call blocks until the whole body is read, and any exception is
 * logged instead of thrown.
 */
package com.brivitra.scheduler.common;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http请求工具
 */
public class HttpClientUtil {

    private static final Logger log = LoggerFactory.getLogger(HttpClientUtil.class);

    /**
     * Shared by every call so connections are pooled; connecting is capped at 10 seconds, each
     * whole request at 30.
     */
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * 以表单方式POST参数；拒绝连接、超时和非2xx状态都返回result=false，不抛异常
     */
    public static RequestResult post(String url, Map<String, String> headers, Map<String, Object> params) {
        RequestResult requestResult = new RequestResult();
        try {
            // Values go through String.valueOf, so a null value is sent as the text null; {a=1,
            // b=x y} gives a=1&b=x+y, in the map's iteration order.
            String form = params.entrySet().stream()
                    .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(form));
            if (headers != null) {
                headers.forEach(builder::header);
            }
            HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Integer division keeps 200 to 299: 204 gives true, 302 or 500 false, and content
            // holds the body either way.
            requestResult.result = response.statusCode() / 100 == 2;
            requestResult.content = response.body();
        } catch (Exception e) {
            // After a failure result stays false and content stays null.
            log.error("请求{}异常：", url, e);
        }
        return requestResult;
    }

    public static class RequestResult {
        /**
         * 2xx时为true
         */
        public boolean result;
        public String content;
    }
}
