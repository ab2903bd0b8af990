/*
 * Copies the stream in 4 KB chunks into memory and decodes the bytes only at the end.
 */
package com.taltanix.daijia.consumer.tcyjclient.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class IoUtils {

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readInputStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding once at the end keeps a multi-byte character that spans two chunks intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
