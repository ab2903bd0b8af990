/*
 * Makes a new formatter on each call and turns epoch milliseconds into text in the given pattern,
 * in the device's time zone.
 */
package com.taltanix.daijia.consumer.tcyjclient.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting.
 */
public class DateFormatUtils {

    public static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINESE).format(new Date(millis));
    }
}
