/*
 * Computes yesterday from the system clock in the JVM's default time zone, so the value changes at
 * local midnight.
 */
package com.brivitra.scheduler.common;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 昨天，格式yyyyMMdd，例如20190617
     */
    public static String getYesterday() {
        return LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
    }
}
