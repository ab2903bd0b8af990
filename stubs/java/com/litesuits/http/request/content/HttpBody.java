// Stand-in for lite-http's HttpBody (lite-http is not served by any registry): base of request bodies, turned into an Apache HttpEntity when sent.
package com.litesuits.http.request.content;

import org.apache.http.HttpEntity;

/** A request body. */
public abstract class HttpBody {

    /** Builds the entity sent on the wire. Called once per request, on the worker thread. */
    public abstract HttpEntity toEntity();
}
