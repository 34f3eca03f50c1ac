/*
 * Fixes SignatureUtil's output against known MD5 values: keys sorted, pairs joined as key=value
 * with &, then &appsecret= and the secret, hashed to uppercase hex. It also checks that
 * verification needs an exact match and that a response sign covers the appid of the request.
 */
package com.brivitra.scheduler.common;

import static org.assertj.core.api.Assertions.assertThat;

import com.brivitra.scheduler.service.dto.BillOrderDTO;
import com.brivitra.scheduler.service.dto.OrderBillList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SignatureUtilTest {

    /**
     * MD5 of "appid=app1&nonce_str=123&time=20190617&appsecret=secret", uppercase hex.
     */
    private static final String SIGN = "A1A653E6C6B32F013EC3E07BCA928DF3";

    private static Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        params.put("time", "20190617");
        params.put("appid", "app1");
        params.put("nonce_str", "123");
        return params;
    }

    @Test
    void signJoinsTheSortedPairsAndLeavesOutIgnoredSignAndNullValues() {
        assertThat(SignatureUtil.sign(params(), "secret")).isEqualTo(SIGN);

        Map<String, Object> params = params();
        // Adding sign, a null value and the named version key leaves the result equal to SIGN, so
        // all three are left out before joining.
        params.put("sign", "OLD");
        params.put("note", null);
        params.put("version", "V1.0");
        assertThat(SignatureUtil.sign(params, "secret", "version")).isEqualTo(SIGN);
    }

    @Test
    void verifySignAcceptsOnlyTheExactSign() {
        assertThat(SignatureUtil.verifySign(params(), "secret", SIGN)).isTrue();
        // Lowercase hex fails, so the comparison is case-sensitive.
        assertThat(SignatureUtil.verifySign(params(), "secret", SIGN.toLowerCase())).isFalse();
        Map<String, Object> changed = params();
        // Changing one value must change the sign.
        changed.put("time", "20190618");
        assertThat(SignatureUtil.verifySign(changed, "secret", SIGN)).isFalse();
    }

    @Test
    void verifyResponseSignBindsTheAnswerToTheRequestAppid() {
        OrderBillList order = new OrderBillList();
        order.setOut_trade_no("1#T1");
        order.setTotal_amount(100);
        BillOrderDTO answer = new BillOrderDTO();
        answer.setCode("0");
        answer.setErr_msg("");
        // order_lists is signed as its JSON text with fields in key order, as the comment below
        // shows.
        answer.setOrder_lists(List.of(order));
        // MD5 of code=0&err_msg=&open_appid=app1&order_lists=[{"out_trade_no":"1#T1","total_amount":100}]&appsecret=secret
        String openSign = "8E78B1F8AEAF63F6A203121FB698BBF4";

        assertThat(SignatureUtil.verifyResponseSign(answer, "secret", openSign, "app1")).isTrue();
        // Only the appid argument differs, so open_appid in the signed text comes from the caller,
        // not from the answer.
        assertThat(SignatureUtil.verifyResponseSign(answer, "secret", openSign, "app2")).isFalse();
    }
}
