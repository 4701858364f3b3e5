package com.calvodex.apminsight.agent.trackers.http;

import java.lang.reflect.Method;

/**
 * Wraps a servlet response reflectively so both the javax and the jakarta servlet APIs work without
 * linking to either.
 */
public class ServletHttpResponse implements ServerHttpResponse {
    private Object response;
    private Class responseClass;

    public ServletHttpResponse(Object responseObj) throws ClassNotFoundException {
        response = responseObj;
        try {
            // The response's own class loader is used because the servlet API is visible there.
            responseClass = response.getClass().getClassLoader().loadClass("javax.servlet.http.HttpServletResponse");
            // If javax is present but the response does not implement it, fall through to jakarta.
            // If jakarta is missing too, the ClassNotFoundException leaves the constructor.
            if (!responseClass.isInstance(response)) {
                throw new ClassNotFoundException();
            }
        } catch (ClassNotFoundException e) {
            responseClass = response.getClass().getClassLoader().loadClass("jakarta.servlet.http.HttpServletResponse");
        }
    }

    @Override
    public int getResponseStatus() throws Exception {
        Method m = responseClass.getMethod("getStatus");
        return (int) m.invoke(response);
    }

    /**
     * The servlet API does not tell how many bytes were written, so this is always unknown.
     */
    @Override
    public long getBytesWritten() throws Exception {
        return -1;
    }

    @Override
    public void addHeader(String key, String value) throws Exception {
        Method m = responseClass.getMethod("addHeader", new Class[]{String.class, String.class});
        m.invoke(response, new Object[]{key, value});
    }

    @Override
    public String getHeader(String key) throws Exception {
        Method m = responseClass.getMethod("getHeader", new Class[]{String.class});
        return (String) m.invoke(response, new Object[]{key});
    }

    @Override
    public boolean containsHeader(String key) throws Exception {
        Method m = responseClass.getMethod("containsHeader", new Class[]{String.class});
        return (boolean) m.invoke(response, new Object[]{key});
    }
}
