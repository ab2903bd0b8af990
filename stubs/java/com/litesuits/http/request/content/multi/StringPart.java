// Stand-in for lite-http's StringPart (lite-http is not served by any registry): a UTF-8 text field of a multipart form.
package com.litesuits.http.request.content.multi;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/** A text form field, sent as text/plain; charset=UTF-8. A null value is sent as "". */
public class StringPart extends AbstractPart {

    private static final ContentType TEXT_UTF8 = ContentType.create("text/plain", Consts.UTF_8);

    private final String value;

    public StringPart(String key, String value) {
        super(key);
        this.value = value;
    }

    @Override
    public void addTo(MultipartEntityBuilder builder) {
        builder.addTextBody(key, value == null ? "" : value, TEXT_UTF8);
    }
}
