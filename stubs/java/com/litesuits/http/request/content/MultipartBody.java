// Stand-in for lite-http's MultipartBody (lite-http is not served by any registry): a multipart/form-data body built with httpmime.
package com.litesuits.http.request.content;

import com.litesuits.http.request.content.multi.AbstractPart;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/** A multipart/form-data body. Parts are sent in the order they were added. */
public class MultipartBody extends HttpBody {

    private final List<AbstractPart> parts = new ArrayList<>();

    public MultipartBody addPart(AbstractPart part) {
        parts.add(part);
        return this;
    }

    @Override
    public HttpEntity toEntity() {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(Consts.UTF_8);
        for (AbstractPart part : parts) {
            part.addTo(builder);
        }
        return builder.build();
    }
}
