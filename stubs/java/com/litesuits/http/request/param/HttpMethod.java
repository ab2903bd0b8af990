// Stand-in for lite-http's HttpMethod (lite-http is not served by any registry): the request methods the app uses.
package com.litesuits.http.request.param;

/** HTTP request method. */
public enum HttpMethod {
    /**
     * Only Get and Post here; lite-http's enum also has Put and Delete, among others.
     */
    Get,
    Post
}
