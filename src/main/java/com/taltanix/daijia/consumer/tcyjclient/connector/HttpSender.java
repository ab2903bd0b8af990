/*
 * Single shared sender. httpPost queues each request on a thread pool, runs it through one pooled
 * HttpClient, and posts the buffered response to a Handler bound to the main looper. Callers
 * implement HttpCallback and build addresses with getTargetV3URL. That method reads the system
 * property on every call, so a change applies to the next request.
 */
package com.taltanix.daijia.consumer.tcyjclient.connector;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Posts form fields to the backend off the main thread and hands the answer to a callback on the
 * main thread; a failure reaches the callback on the worker thread. The backend's base address is
 * the system property "daijia.server", by default this machine.
 */
public class HttpSender {

    public static final String SERVER_PROPERTY = "daijia.server";
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8080/api/v3";

    private static final HttpSender INSTANCE = new HttpSender();

    /**
     * Plain http only: the TLS setup of HttpClients.createDefault() clashes with the old
     * org.apache.http classes that Android's framework still holds.
     */
    private final HttpClient client = HttpClientBuilder.create()
            .setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
            .build();
    /**
     * Idle threads are reused and new ones are made when all are busy, so concurrent posts never
     * wait on each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface HttpCallback {

        void onResponse(HttpResponse response);

        void onExcepiont(Exception ex);
    }

    public static HttpSender me() {
        return INSTANCE;
    }

    /**
     * The address of one backend call.
     */
    public static String getTargetV3URL(String name) {
        // For example, with the property unset, the name "queryCurrentOrder" gives DEFAULT_SERVER
        // followed by "/queryCurrentOrder".
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + "/" + name;
    }

    /**
     * Posts the fields as a UTF-8 form. The answer's body is read before the callback runs, so the
     * callback may read it on the main thread.
     */
    public void httpPost(final String url, final List<NameValuePair> params, final HttpCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpPost post = new HttpPost(url);
                    // Encodes the list in its given order as name=value pairs joined by &,
                    // percent-encoded as UTF-8.
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    final HttpResponse response = client.execute(post);
                    if (response.getEntity() != null) {
                        // Reads the whole body into memory here on the worker thread, so the
                        // callback's reads never touch the network.
                        response.setEntity(new BufferedHttpEntity(response.getEntity()));
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(response);
                        }
                    });
                } catch (Exception e) {
                    // Any failure goes here, whether from encoding, the request or buffering;
                    // onResponse is then never called for this request.
                    callback.onExcepiont(e);
                }
            }
        });
    }
}
