// Stand-in for lite-http's HttpModelHandler (lite-http is not served by any registry): parses a response body with Gson into the subclass's model type.
package com.litesuits.http.response.handler;

import com.google.gson.Gson;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Callbacks for a request whose JSON body is read into a T. T is taken from the subclass's
 * declaration, e.g. {@code new HttpModelHandler<ApiResult>() { ... }}; a subclass that leaves T
 * open is rejected when constructed.
 *
 * onSuccess gets the parsed model of a 2xx response. onFailure gets everything else: no
 * response at all (status 0), a non-2xx status, or a body that is empty or not valid JSON for T.
 */
public abstract class HttpModelHandler<T> {

    private static final Gson GSON = new Gson();

    private final Type modelType;

    protected HttpModelHandler() {
        modelType = findModelType(getClass());
    }

    protected abstract void onSuccess(T data, Response response);

    protected abstract void onFailure(HttpException e, Response response);

    /**
     * For the executor: parses the outcome on the calling (worker) thread and returns the
     * callback to run on the main thread. error is non-null when no response arrived.
     */
    public final Runnable prepareCallback(final Response response, HttpException error) {
        if (error != null) {
            return failure(error, response);
        }
        if (response.getStatusCode() < 200 || response.getStatusCode() >= 300) {
            return failure(new HttpException("HTTP status " + response.getStatusCode()), response);
        }
        final T data;
        try {
            data = GSON.fromJson(response.getString(), modelType);
        } catch (RuntimeException e) { // Gson's JsonParseException and anything else it throws
            return failure(new HttpException("body is not a valid " + modelType.getTypeName(), e), response);
        }
        if (data == null) {
            return failure(new HttpException("empty body"), response);
        }
        return () -> onSuccess(data, response);
    }

    private Runnable failure(final HttpException e, final Response response) {
        return () -> onFailure(e, response);
    }

    private static Type findModelType(Class<?> clazz) {
        Class<?> current = clazz;
        while (current.getSuperclass() != HttpModelHandler.class) {
            current = current.getSuperclass();
        }
        Type superType = current.getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            Type model = ((ParameterizedType) superType).getActualTypeArguments()[0];
            if (model instanceof Class || model instanceof ParameterizedType) {
                return model;
            }
        }
        throw new IllegalArgumentException(clazz.getName()
                + " must extend HttpModelHandler with a concrete model type, e.g. HttpModelHandler<ApiResult>");
    }
}
