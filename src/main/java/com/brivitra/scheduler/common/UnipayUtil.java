/*
 * Names saas bill files: saasId 7 with suffix csv gives 7_, a random 36-character UUID, then .csv.
 */
package com.brivitra.scheduler.common;

import java.util.UUID;

public class UnipayUtil {

    /**
     * saas账单文件名，形如 {saasId}_{uuid}.{suffix}；每次调用都是新的文件名，重跑时不会追加到旧文件上
     */
    public static String getFileKey(Long saasId, String suffix) {
        return saasId + "_" + UUID.randomUUID() + "." + suffix;
    }
}
