/*
 * Holds a page's rows as raw JSON and turns them into typed objects only when asked.
 */
package com.taltanix.daijia.consumer.tcyjclient.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * One zero-based page of a list the backend pages: {content, first, last, totalElements}.
 */
public class Page {

    public JsonElement content;
    public boolean first;
    public boolean last;
    public Long totalElements;

    /**
     * The page's rows as a new list that callers may append to.
     */
    public <T> List<T> getContent(Class<T> type) {
        List<T> list = new ArrayList<T>();
        // Missing or non-array content yields an empty list, never null.
        if (content != null && content.isJsonArray()) {
            Gson gson = new Gson();
            for (JsonElement element : content.getAsJsonArray()) {
                // Gson decodes each row on its own into a new instance of type.
                list.add(gson.fromJson(element, type));
            }
        }
        return list;
    }
}
