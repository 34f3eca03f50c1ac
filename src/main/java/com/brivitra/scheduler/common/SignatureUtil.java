/*
 * Builds uppercase MD5 hex signatures over sorted key=value pairs followed by an appsecret, and
 * checks received signatures against them. Request signing reads a Map or a bean's properties,
 * drops the sign key, null values and any ignored names, and joins the rest with '&'; verifySign
 * recomputes that and compares bytes. Response checking instead reflects over the object's
 * declared fields and superclasses, keeps String, Integer and List values, forces open_appid to
 * the caller's value and signs through the private Map overload. Lists become JSON with each
 * element's keys sorted, so the text does not depend on field order.
 */
package com.brivitra.scheduler.common;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cglib.beans.BeanMap;
import org.springframework.util.Assert;

/**
 * 做md5签名
 *
 */
public class SignatureUtil {

    private final static Logger log = LoggerFactory.getLogger(SignatureUtil.class);

    /**
     * Signs with no extra ignored names, so only the sign key and null values are left out.
     */
    public final static String sign(Object params, String appsecret) {
        return sign(params, appsecret, (String[]) null);
    }

    /**
     * MD5签名
     *
     * @param params 参数对象（Map或Bean）
     * @param ignoreProperties   ignore properties
     * @return
     */
    public final static String sign(Object params, String appsecret, String... ignoreProperties) {
        Assert.notNull(params, "参数不能为null!");
        Assert.notNull(appsecret, "appsecret不能为null!");

        Map<String, Object> values;
        // A Map is used as given through an unchecked cast; its keys need to be Strings for the
        // String.compareTo sort below.
        if (params instanceof Map) {
            values = (Map<String, Object>) params;
        } else {
            // Any other object is read through a cglib BeanMap, which exposes its bean properties
            // by name.
            values = BeanMap.create(params);
        }

        ArrayList<String> list = new ArrayList<String>(values.keySet());

        List<String> ignorePropertiesList = new ArrayList<String>();
        if (ignoreProperties != null) {
            ignorePropertiesList = Arrays.asList(ignoreProperties);
        }

        // The lambda needs an effectively final reference, which the reassigned
        // ignorePropertiesList is not.
        List<String> finalIgnorePropertiesList = ignorePropertiesList;
        // Keys compare by UTF-16 code unit, so uppercase names sort before lowercase; values
        // render through string concatenation. Example: {b=2, a=1, sign=x, c=null} gives a=1&b=2.
        String stringA = list.stream()//
                .filter((s) -> !finalIgnorePropertiesList.contains(s) && !"sign".equals(s) && values.get(s) != null)//
                .sorted(String::compareTo)//
                .map(s -> s + "=" + values.get(s))//
                .collect(Collectors.joining("&"));//

        log.debug("签名字符串: {}", stringA);
        // The secret is appended after logging, so it never appears in the debug line. If every
        // key was filtered out, the text starts with '&appsecret='.
        stringA = stringA + "&appsecret=" + appsecret;

        // commons-codec returns lowercase hex, and verification compares exact bytes, so the
        // 32-character digest is uppercased.
        return DigestUtils.md5Hex(stringA).toUpperCase();
    }

    /**
     * Recomputes the signature leaving out only the sign key, then compares it with the supplied
     * one.
     */
    public final static boolean verifySign(Object params, String appsecret, String sign) {
        Assert.notNull(params, "参数不能为null!");
        Assert.notNull(appsecret, "appsecret不能为null!");
        Assert.notNull(sign, "sign不能为null!");

        String sign2 = sign(params, appsecret);
        return signEquals(sign, sign2);
    }

    /**
     * Also drops the given property names before signing; they must match the names the signer
     * left out, or the digests differ.
     */
    public final static boolean verifySign(Object params, String appsecret, String sign, String... ignoreProperties) {
        Assert.notNull(params, "参数不能为null!");
        Assert.notNull(appsecret, "appsecret不能为null!");
        Assert.notNull(sign, "sign不能为null!");

        String sign2 = sign(params, appsecret, ignoreProperties);
        return signEquals(sign, sign2);
    }

    /**
     * MessageDigest.isEqual returns true only when both UTF-8 byte arrays have the same length and
     * contents, so the comparison is case-sensitive.
     */
    private static boolean signEquals(String sign, String expected) {
        return MessageDigest.isEqual(sign.getBytes(StandardCharsets.UTF_8),
                expected.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 响应签名校验
     * @param params
     * @param appsecret
     * @param sign
     * @param requestAppid
     * @return
     */
    public final static boolean verifyResponseSign(Object params, String appsecret, String sign, String requestAppid) {
        // There are no null checks here: a null params makes getClass throw NullPointerException
        // inside responseAddSign.
        String sign2 = responseAddSign(params, appsecret, requestAppid);
        return signEquals(sign, sign2);
    }

    private static String responseAddSign(Object result, String appsecret, String requestAppid) {
        int index = 0;
        Map<String, String> map = new TreeMap<String, String>();
        Class<?> clazz = result.getClass();
        Field openSignField = null;
        Field openAppidField = null;
        // Private fields count because of setAccessible. Superclasses are read later, so a
        // superclass field with the same name as a subclass field overwrites the subclass value in
        // the TreeMap.
        while (clazz != null) {
            Field[] fields = clazz.getDeclaredFields();

            for (Field field : fields) {
                field.setAccessible(true);
                try {
                    Object value = field.get(result);

                    // Only String, Integer and List values are signed; Long, Boolean, nested
                    // objects and other types are skipped, as are sign and open_sign.
                    if (value != null && !"sign".equals(field.getName()) && !"open_sign".equals(field.getName())) {
                        if (value instanceof String) {
                            map.put(field.getName(), (String) value);
                        } else if (value instanceof Integer) {
                            map.put(field.getName(), String.valueOf(value));
                        } else if (value instanceof List) {
                            map.put(field.getName(), getListJson((List<Object>) value));
                        }
                    }
                    if (value != null && "open_sign".equals(field.getName())) {
                        openSignField = clazz.getDeclaredField("open_sign");
                    } else if (value != null && "open_appid".equals(field.getName())) {
                        openAppidField = clazz.getDeclaredField("open_appid");
                    }

                } catch (IllegalAccessException | NoSuchFieldException e) {
                    // A failed read is logged and the loop continues, so that field simply drops
                    // out of the signature.
                    log.error("responseAddSign-", e);
                }
            }
            clazz = clazz.getSuperclass();
            // Trace: index 0 reads the runtime class, then the next passes read three ancestors.
            // After the fourth class index is 3 and the loop stops, so at most four levels are
            // signed.
            if (index >= 3) {
                break;
            }
            index++;
        }
        // Overwrites any open_appid read from the object, so the signature is tied to the appid of
        // the request that was sent.
        map.put("open_appid", requestAppid);
        return sign(map, appsecret);
    }

    /**
     * Entries come from a TreeMap already in key order, and getSequence sorts them again. Each
     * pair ends in '&', so {a=1} yields a=1&appsecret=S, matching the public sign; with no entries
     * the result is appsecret=S, without a leading '&'.
     */
    private static String sign(Map<String, String> map, String appsecret) {
        //组装signtxt
        List<Map.Entry<String, String>> infos = getSequence(map);
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> item : infos) {
            if (item.getKey() != null && !"sign".equals(item.getKey()) && !"open_sign".equals(item.getKey())) {
                stringBuilder.append(item.getKey());
                stringBuilder.append("=");
                Object value = item.getValue();
                if (value instanceof String) {
                    stringBuilder.append((String) value);
                    stringBuilder.append("&");
                } else if (value instanceof Integer) {
                    stringBuilder.append(String.valueOf(value));
                    stringBuilder.append("&");
                } else if (value instanceof List) {
                    stringBuilder.append(getListJson((List<Object>) value));
                    stringBuilder.append("&");
                }
            }
        }
        stringBuilder.append("appsecret=").append(appsecret);
        return DigestUtils.md5Hex(stringBuilder.toString()).toUpperCase();
    }

    /**
     * 处理集合（树结构）对象转Json
     *
     * @param list
     * @return 按键排序后的Json字符串
     */
    private static String getListJson(List<Object> list) {
        // Each element is round-tripped through fastjson into a Map, so beans and maps alike
        // become key-value objects.
        List<Map<String, String>> orderList = new ArrayList<Map<String, String>>();
        for (int i = 0; i < list.size(); i++) {
            Map<String, String> maps = JSON.parseObject(JSON.toJSONString(list.get(i)), Map.class);
            // The TreeMap sorts by key and keeps the parsed values as they are: numbers such as
            // total_amount are not Strings, so copying them one by one as String entries would throw.
            Map<String, String> listInfo = new TreeMap<>(maps);
            orderList.add(listInfo);
        }
        // fastjson writes the TreeMap entries in key order, so [{b:1,a:2}] becomes
        // [{"a":2,"b":1}].
        return JSON.toJSONString(orderList);
    }

    /**
     * 获取有序的数据
     *
     * @return List
     */
    private static List<Map.Entry<String, String>> getSequence(Map<String, String> map) {
        // Copies the entries into a new list, so the sort leaves the caller's map untouched.
        List<Map.Entry<String, String>> infos = new ArrayList<Map.Entry<String, String>>(map.entrySet());
        infos.sort(new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });

        return infos;
    }

}
