// Stand-in for lite-http's Json (lite-http is not served by any registry): a shared JSON converter backed by Gson.
package com.litesuits.http.data;

import com.google.gson.Gson;

/** Converts JSON text to objects with one shared Gson instance. */
public final class Json {

    private static final Json INSTANCE = new Json();

    private final Gson gson = new Gson();

    private Json() {
    }

    /** Returns the shared converter. */
    public static Json get() {
        return INSTANCE;
    }

    /**
     * Parses json into an instance of claxx. Returns null for null or empty input. Malformed JSON
     * throws Gson's JsonSyntaxException (a RuntimeException).
     */
    public <T> T toObject(String json, Class<T> claxx) {
        return gson.fromJson(json, claxx);
    }
}
