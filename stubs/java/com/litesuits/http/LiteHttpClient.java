// Stand-in for lite-http's LiteHttpClient (lite-http is not served by any registry): runs a Request synchronously on an Apache HttpClient 4.5.
package com.litesuits.http;

import android.content.Context;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.HttpBody;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import java.io.IOException;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Sends requests with one Apache HttpClient shared by the whole process, so that the app making a
 * new client for every page load does not leave connection pools behind.
 *
 * The client speaks plain http only and is not built with HttpClients.createDefault(): that
 * touches SSLConnectionSocketFactory, whose static setup fails with NoSuchFieldError when the old
 * org.apache.http.conn.ssl classes of the Android framework jar are found first.
 */
public class LiteHttpClient {

    private static final int TIMEOUT_MS = 20_000;

    private static CloseableHttpClient sharedClient;

    private final CloseableHttpClient httpClient;

    private LiteHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /** The context is not needed and may be null. */
    public static LiteHttpClient newApacheHttpClient(Context context) {
        return new LiteHttpClient(sharedClient());
    }

    private static synchronized CloseableHttpClient sharedClient() {
        if (sharedClient == null) {
            // Only the http scheme is registered, so an https URL fails inside execute with an
            // IOException that becomes an HttpException; lite-http's own client can send https
            // requests.
            Registry<ConnectionSocketFactory> sockets = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .build();
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(TIMEOUT_MS)
                    .setConnectionRequestTimeout(TIMEOUT_MS)
                    .setSocketTimeout(TIMEOUT_MS)
                    .build();
            sharedClient = HttpClientBuilder.create()
                    .setConnectionManager(new PoolingHttpClientConnectionManager(sockets))
                    .setDefaultRequestConfig(config)
                    .build();
        }
        return sharedClient;
    }

    /**
     * Sends the request and reads the whole body, on the calling thread. Any status code is
     * returned as a Response; only a failure to get a response at all (or a bad URL) throws.
     */
    public Response execute(Request request) throws HttpException {
        HttpUriRequest httpRequest;
        try {
            httpRequest = toApacheRequest(request);
        } catch (IllegalArgumentException e) {
            throw new HttpException("bad request URL: " + request.getUrl(), e);
        }
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) {
            HttpEntity entity = httpResponse.getEntity();
            String body = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
            return new Response(request, httpResponse.getStatusLine().getStatusCode(), body);
        } catch (IOException e) {
            throw new HttpException("request to " + request.getUrl() + " failed: " + e, e);
        }
    }

    private static HttpUriRequest toApacheRequest(Request request) {
        if (request.getMethod() == HttpMethod.Post) {
            HttpPost post = new HttpPost(request.getUrl());
            HttpBody body = request.getHttpBody();
            if (body != null) {
                post.setEntity(body.toEntity());
            }
            return post;
        }
        return new HttpGet(request.getUrl());
    }
}
