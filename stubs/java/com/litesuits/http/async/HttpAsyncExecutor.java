// Stand-in for lite-http's HttpAsyncExecutor (lite-http is not served by any registry): runs a request on a worker thread and answers on the main thread.
package com.litesuits.http.async;

import android.os.Handler;
import android.os.Looper;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests off the main thread. The request and the parsing of the body run on a shared
 * pool of daemon threads; the handler's onSuccess or onFailure is then posted to the main looper.
 */
public class HttpAsyncExecutor {

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "lite-http-worker");
        thread.setDaemon(true);
        return thread;
    });

    private final LiteHttpClient client;

    private HttpAsyncExecutor(LiteHttpClient client) {
        this.client = client;
    }

    public static HttpAsyncExecutor newInstance(LiteHttpClient client) {
        return new HttpAsyncExecutor(client);
    }

    /** Returns at once. Exactly one of the handler's callbacks runs later on the main thread. */
    public <T> void execute(final Request request, final HttpModelHandler<T> handler) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        WORKERS.execute(() -> {
            Response response;
            HttpException error = null;
            try {
                response = client.execute(request);
            } catch (HttpException e) {
                response = new Response(request, 0, null);
                error = e;
            } catch (RuntimeException e) {
                response = new Response(request, 0, null);
                error = new HttpException("request to " + request.getUrl() + " failed: " + e, e);
            }
            mainThread.post(handler.prepareCallback(response, error));
        });
    }
}
