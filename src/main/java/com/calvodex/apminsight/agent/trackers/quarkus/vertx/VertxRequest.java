/*
 * Adapts a Vert.x server request object to ServerHttpRequest without a compile-time dependency,
 * looking up and invoking its public methods by name on every call. Each accessor propagates
 * whatever the lookup, invocation or cast throws, so callers must catch. Parameters and headers
 * come from multimap objects, whose own methods are also found reflectively on their runtime
 * class. The character encoding setter does nothing, and the context path is always empty.
 */
package com.calvodex.apminsight.agent.trackers.quarkus.vertx;

import com.calvodex.apminsight.agent.trackers.http.ServerHttpRequest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VertxRequest implements ServerHttpRequest {

    private Object request;
    private Class<?> clz;

    public VertxRequest(Object request) {
        this.request = request;
        // The class is taken from the runtime object, so a null request throws here.
        this.clz = request.getClass();
    }

    @Override
    public String getRequestURL() throws Exception {
        StringBuilder sb = new StringBuilder();
        // The result has no query string appended.
        Method method = clz.getMethod("scheme");
        method.setAccessible(true);
        sb.append(method.invoke(request));
        sb.append("://");
        method = clz.getMethod("host");
        method.setAccessible(true);
        // Builds the URL as scheme, "://", host, then the path, which starts with its own '/'.
        sb.append(method.invoke(request));
        method = clz.getMethod("path");
        method.setAccessible(true);
        sb.append(method.invoke(request));
        return sb.toString();
    }

    @Override
    public String getRequestURI() throws Exception {
        Method method = clz.getMethod("uri");
        method.setAccessible(true);
        // The returned URI includes any query string, which QuarkusVertxRootTracker strips off.
        return (String) method.invoke(request);
    }

    @Override
    public String getMethod() throws Exception {
        Method method = clz.getMethod("method");
        method.setAccessible(true);
        // The value is converted with toString rather than cast, so the method's return type need
        // not be String.
        return method.invoke(request).toString();
    }

    @Override
    public String getQueryString() throws Exception {
        Method method = clz.getMethod("query");
        method.setAccessible(true);
        return (String) method.invoke(request);
    }

    @Override
    public Map getParameterMap() throws Exception {
        // Builds a new map from each name to all of its values, so a name given twice keeps both
        // values in the order getAll returns them.
        Method method = clz.getMethod("params");
        method.setAccessible(true);
        Object multimap = method.invoke(request);
        // The lookup uses the multimap's runtime class, not a declared Vert.x type.
        method = multimap.getClass().getMethod("names");
        method.setAccessible(true);
        Set<String> keys = (Set<String>) method.invoke(multimap);
        method = multimap.getClass().getMethod("getAll", String.class);
        method.setAccessible(true);
        Map<String, String[]> params = new HashMap<>();
        for(String key: keys) {
            List<String> values = (List<String>) method.invoke(multimap, key);
            params.put(key, values.toArray(new String[values.size()]));
        }
        return params;
    }

    @Override
    public String getHeader(String name) throws Exception {
        Method method = clz.getMethod("getHeader", String.class);
        method.setAccessible(true);
        return (String) method.invoke(request, name);
    }

    @Override
    public List<String> getHeaderNames() throws Exception {
        Method method = clz.getMethod("headers");
        method.setAccessible(true);
        Object multimap = method.invoke(request);
        method = multimap.getClass().getMethod("names");
        method.setAccessible(true);
        // The names are copied into a new list, so callers do not hold the multimap's set.
        return new ArrayList((Set<String>) method.invoke(multimap));
    }

    @Override
    public long getContentLength() throws Exception {
        Method method = clz.getMethod("bytesRead");
        method.setAccessible(true);
        // The boxed Long is unboxed here, so a null result throws; bytes read so far serve as the
        // content length.
        return (Long) method.invoke(request);
    }

    @Override
    public void setCharacterEncoding(String charset) throws Exception {
        // no-op for Vert.x requests
    }

    @Override
    public String getContextPath() throws Exception {
        return "";
    }
}
