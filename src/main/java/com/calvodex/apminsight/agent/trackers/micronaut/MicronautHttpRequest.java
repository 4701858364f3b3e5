/*
 * Adapts a Micronaut HttpRequest to the agent's ServerHttpRequest view by calling the request's
 * public methods through reflection, so no Micronaut class is needed at compile time. Every
 * accessor goes through invoke, which finds the method on the runtime class on each call. Header
 * reads first fetch the headers object through headers(). Accessors built on getUri return raw,
 * undecoded parts. The wrapped request is the only state.
 */
package com.calvodex.apminsight.agent.trackers.micronaut;

import com.calvodex.apminsight.agent.trackers.http.ServerHttpRequest;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a Micronaut HttpRequest purely by reflection, looking each method up on every call. Any
 * reflective failure is thrown to the caller.
 */
public class MicronautHttpRequest implements ServerHttpRequest {

    private Object request;

    public MicronautHttpRequest(Object request) {
        this.request = request;
    }

    /**
     * getMethod needs the exact parameter types and finds only public methods, inherited ones
     * included. setAccessible is still needed because the implementing class may not be public. An
     * exception thrown by the target arrives wrapped in InvocationTargetException.
     */
    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = target.getClass().getMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    private Object headers() throws Exception {
        return invoke(request, "getHeaders", new Class<?>[0]);
    }

    /**
     * Always absolute: the request URI when it is absolute, otherwise scheme, Host header (or the
     * server name and port) and the path.
     */
    @Override
    public String getRequestURL() throws Exception {
        URI uri = (URI) invoke(request, "getUri", new Class<?>[0]);
        if (uri.isAbsolute()) {
            return uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath();
        }
        boolean secure = (Boolean) invoke(request, "isSecure", new Class<?>[0]);
        String host = getHeader("Host");
        if (host == null) {
            // With no Host header, the server name and the port of the server address form the
            // host, e.g. "srv:8080".
            InetSocketAddress serverAddress = (InetSocketAddress) invoke(request, "getServerAddress", new Class<?>[0]);
            host = invoke(request, "getServerName", new Class<?>[0]) + ":" + serverAddress.getPort();
        }
        return (secure ? "https" : "http") + "://" + host + invoke(request, "getPath", new Class<?>[0]);
    }

    @Override
    public String getRequestURI() throws Exception {
        return ((URI) invoke(request, "getUri", new Class<?>[0])).getRawPath();
    }

    @Override
    public String getMethod() throws Exception {
        return (String) invoke(request, "getMethodName", new Class<?>[0]);
    }

    @Override
    public String getQueryString() throws Exception {
        return ((URI) invoke(request, "getUri", new Class<?>[0])).getRawQuery();
    }

    /**
     * Copies the parameters by calling getAll per name, so "a=1&a=2" gives {"a": ["1", "2"]}.
     */
    @Override
    public Map getParameterMap() throws Exception {
        Object parameters = invoke(request, "getParameters", new Class<?>[0]);
        Set<String> names = (Set<String>) invoke(parameters, "names", new Class<?>[0]);
        Map<String, String[]> params = new HashMap<>();
        for (String name : names) {
            // getAll is looked up with CharSequence, not String, because getMethod matches
            // declared parameter types exactly.
            List<String> values = (List<String>) invoke(parameters, "getAll", new Class<?>[]{CharSequence.class}, name);
            params.put(name, values.toArray(new String[values.size()]));
        }
        return params;
    }

    @Override
    public String getHeader(String name) throws Exception {
        return (String) invoke(headers(), "get", new Class<?>[]{CharSequence.class}, name);
    }

    @Override
    public List<String> getHeaderNames() throws Exception {
        return new ArrayList<String>((Set<String>) invoke(headers(), "names", new Class<?>[0]));
    }

    /**
     * The Content-Length of the request, -1 when unknown.
     */
    @Override
    public long getContentLength() throws Exception {
        // Micronaut returns a primitive long, which invoke boxes, so the cast to Long unboxes it
        // again.
        return (Long) invoke(request, "getContentLength", new Class<?>[0]);
    }

    @Override
    public void setCharacterEncoding(String charset) throws Exception {
        // no-op for Micronaut requests
    }

    @Override
    public String getContextPath() throws Exception {
        // A context path is never taken from the request, so it is always empty.
        return "";
    }

    /**
     * The forwarded header wins over the socket address.
     */
    @Override
    public String getRemoteIP() throws Exception {
        // The header value is returned as it is, so a proxy chain such as "a, b" is kept whole.
        String ip = getHeader("X-FORWARDED-FOR");
        if (ip == null) {
            InetSocketAddress remote = (InetSocketAddress) invoke(request, "getRemoteAddress", new Class<?>[0]);
            // getAddress() is null for an unresolved socket address, so the host string is used
            // then.
            ip = remote.getAddress() != null ? remote.getAddress().getHostAddress() : remote.getHostString();
        }
        return ip;
    }
}
