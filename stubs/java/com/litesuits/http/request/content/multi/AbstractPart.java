// Stand-in for lite-http's multipart part base (lite-http is not served by any registry): one named part of a MultipartBody.
package com.litesuits.http.request.content.multi;

import org.apache.http.entity.mime.MultipartEntityBuilder;

/** One named part of a multipart/form-data body. */
public abstract class AbstractPart {

    protected final String key;

    protected AbstractPart(String key) {
        this.key = key;
    }

    /** Adds this part to the builder that makes the multipart entity. */
    public abstract void addTo(MultipartEntityBuilder builder);
}
