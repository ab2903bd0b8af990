/*
 * Gson fills the outer fields. getData decodes data into the requested type on each call, and a
 * null data gives null.
 */
package com.taltanix.daijia.consumer.tcyjclient.params;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * Every backend answer: {code, data, message}; code 0 is success.
 */
public class ApiResult {

    public int code;
    public JsonElement data;
    public String message;

    public <T> T getData(Class<T> type) {
        return new Gson().fromJson(data, type);
    }
}
