package com.brivitra.scheduler.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivitra.scheduler.common.SignatureUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Stand-in for the merchants' own bill-order API, POST /haipay/bill-order. It knows each merchant's
 * appid, appsecret and orders from its data ("days_ago" gives an order's day), checks the request's
 * sign, and answers the orders of the requested time (yyyyMMdd) with code "0", signed in open_sign
 * over code, err_msg, open_appid and order_lists; an unknown appid or a wrong sign gets code "1".
 */
public class MerchantApiStub {

    private volatile Map<String, JSONObject> merchants = new HashMap<>();

    public MerchantApiStub(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/haipay/bill-order", this::handle);
        server.start();
    }

    public void setMerchants(JSONArray merchants) {
        this.merchants = merchants.stream().map(JSONObject.class::cast)
                .collect(Collectors.toMap(m -> m.getString("appid"), m -> m));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String appid = params.get("appid");
        JSONObject merchant = merchants.get(appid);
        Map<String, Object> answer = new TreeMap<>();
        answer.put("open_appid", appid);
        if (merchant == null || params.get("sign") == null
                || !SignatureUtil.verifySign(params, merchant.getString("appsecret"), params.get("sign"))) {
            answer.put("code", "1");
            answer.put("err_msg", "签名错误");
        } else {
            List<Map<String, Object>> orders = merchant.getJSONArray("orders").stream().map(JSONObject.class::cast)
                    .filter(o -> LocalDate.now().minusDays(o.getIntValue("days_ago")).format(DateTimeFormatter.BASIC_ISO_DATE).equals(params.get("time")))
                    .map(o -> {
                        Map<String, Object> order = new TreeMap<>(o);
                        order.remove("days_ago");
                        return order;
                    }).collect(Collectors.toList());
            answer.put("code", "0");
            answer.put("err_msg", "");
            answer.put("order_lists", orders);
        }
        if (merchant != null) {
            Map<String, Object> signed = new TreeMap<>(answer);
            signed.computeIfPresent("order_lists", (key, value) -> JSON.toJSONString(value));
            answer.put("open_sign", SignatureUtil.sign(signed, merchant.getString("appsecret")));
        }
        byte[] body = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
