/*
 * Joins the pairs into one text, hashes it with MD5 and writes each digest byte as two hex digits.
 */
package com.taltanix.daijia.consumer.tcyjclient.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Signs request fields for the backend.
 */
public class SecurityUtils {

    /**
     * The lowercase hex MD5 of "name1=value1&name2=value2..." over the fields in the order given.
     */
    public static String getToken(List<NameValuePair> params) {
        StringBuilder text = new StringBuilder();
        for (NameValuePair pair : params) {
            // & goes only between pairs, so a=1 and b=2 give "a=1&b=2". Values are not encoded,
            // and a null value appears as the text null.
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(pair.getName()).append('=').append(pair.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking makes a negative byte positive, so -1 prints as ff rather than a
                // sign-extended value.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
