/*
 * Adapts a response object to ServerHttpResponse by calling its methods reflectively, with header
 * operations going to the object that getHeaders returns. Casts, unboxing, reflective lookups and
 * number parsing can all fail, and each such failure reaches the caller as an exception.
 */
package com.calvodex.apminsight.agent.trackers.micronaut;

import com.calvodex.apminsight.agent.trackers.http.ServerHttpResponse;

import java.lang.reflect.Method;

/**
 * Wraps a Micronaut HttpResponse purely by reflection, looking each method up on every call.
 */
public class MicronautHttpResponse implements ServerHttpResponse {

    private Object response;

    public MicronautHttpResponse(Object response) {
        this.response = response;
    }

    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        // getMethod finds public methods only, including inherited ones, matched by exact
        // parameter types; setAccessible lets the call succeed even when the method is declared by
        // a non-public implementation class.
        Method method = target.getClass().getMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    private Object headers() throws Exception {
        return invoke(response, "getHeaders", new Class<?>[0]);
    }

    @Override
    public int getResponseStatus() throws Exception {
        // The result is unboxed from Integer, so a null return would throw NullPointerException.
        return (Integer) invoke(response, "code", new Class<?>[0]);
    }

    /**
     * Taken from the Content-Length header; -1 when it is absent.
     */
    @Override
    public long getBytesWritten() throws Exception {
        String length = getHeader("Content-Length");
        // The header is trimmed before parsing, so " 512 " gives 512; a non-numeric value throws
        // NumberFormatException.
        return length == null ? -1 : Long.parseLong(length.trim());
    }

    @Override
    public void addHeader(String key, String value) throws Exception {
        invoke(headers(), "add", new Class<?>[]{CharSequence.class, CharSequence.class}, key, value);
    }

    @Override
    public String getHeader(String key) throws Exception {
        return (String) invoke(headers(), "get", new Class<?>[]{CharSequence.class}, key);
    }

    @Override
    public boolean containsHeader(String key) throws Exception {
        return (Boolean) invoke(headers(), "contains", new Class<?>[]{String.class}, key);
    }
}
