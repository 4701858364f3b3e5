/*
 * Adapts a Vert.x server response object to ServerHttpResponse by finding and invoking its public
 * methods by name on each call. QuarkusVertxRootTracker reads the status and bytes written through
 * it at quit, and the header methods work through the object returned by headers(). Any lookup,
 * invocation or cast failure propagates to the caller.
 */
package com.calvodex.apminsight.agent.trackers.quarkus.vertx;

import com.calvodex.apminsight.agent.trackers.http.ServerHttpResponse;

import java.lang.reflect.Method;

public class VertxResponse implements ServerHttpResponse {

    private Object response;
    private Class<?> clz;

    public VertxResponse(Object vertxResponse) {
        this.response = vertxResponse;
        this.clz = response.getClass();
    }

    @Override
    public int getResponseStatus() throws Exception {
        Method method = clz.getMethod("getStatusCode");
        method.setAccessible(true);
        // The boxed result is cast to int, so a null or non-Integer value throws.
        return (int) method.invoke(response);
    }

    @Override
    public long getBytesWritten() throws Exception {
        Method method = clz.getMethod("bytesWritten");
        method.setAccessible(true);
        return (long) method.invoke(response);
    }

    @Override
    public void addHeader(String key, String value) throws Exception {
        // The header is set through putHeader with two String parameters; a response class lacking
        // that exact signature throws NoSuchMethodException.
        Method method = clz.getMethod("putHeader", String.class, String.class);
        method.setAccessible(true);
        method.invoke(response, key, value);
    }

    @Override
    public String getHeader(String key) throws Exception {
        Method method = clz.getMethod("headers");
        method.setAccessible(true);
        Object multiMap = method.invoke(response);

        // Returns a single value for the key from the headers multimap, found reflectively on its
        // runtime class.
        method = multiMap.getClass().getMethod("get", String.class);
        method.setAccessible(true);
        return (String) method.invoke(multiMap, key);
    }

    @Override
    public boolean containsHeader(String key) throws Exception {
        Method method = clz.getMethod("headers");
        method.setAccessible(true);
        Object multiMap = method.invoke(response);

        method = multiMap.getClass().getMethod("contains", String.class);
        method.setAccessible(true);
        // The boolean result is unboxed from the reflective call.
        return (boolean) method.invoke(multiMap, key);
    }
}
