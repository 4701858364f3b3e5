/*
 * Adapts a servlet request object to ServerHttpRequest by calling the servlet interface's methods
 * through reflection. The constructor resolves that interface in either the javax or the jakarta
 * namespace through the request's own class loader, and every accessor then looks up its method on
 * that interface rather than on the concrete class.
 */
package com.calvodex.apminsight.agent.trackers.http;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class ServletHttpRequest implements ServerHttpRequest {
    private Object request;
    private Class requestClass;

    public ServletHttpRequest(Object requestObj) throws ClassNotFoundException {
        request = requestObj;
        try {
            // Loading through the request's class loader finds the servlet API visible to the
            // application rather than to the agent.
            requestClass = request.getClass().getClassLoader().loadClass("javax.servlet.http.HttpServletRequest");
            if (!requestClass.isInstance(request)) {
                // Throwing here sends a request that is not a javax request into the jakarta
                // fallback below. If that load also fails, ClassNotFoundException propagates to
                // the caller.
                throw new ClassNotFoundException();
            }
        } catch (ClassNotFoundException e) {
            requestClass = request.getClass().getClassLoader().loadClass("jakarta.servlet.http.HttpServletRequest");
        }
    }

    @Override
    public String getRequestURL() throws Exception {
        Method m = requestClass.getMethod("getRequestURL");
        // The servlet method returns a buffer object, so toString turns it into a String.
        return m.invoke(request).toString();
    }

    @Override
    public String getRequestURI() throws Exception {
        Method m = requestClass.getMethod("getRequestURI");
        return (String) m.invoke(request);
    }

    @Override
    public String getContextPath() throws Exception {
        Method m = requestClass.getMethod("getContextPath");
        return (String) m.invoke(request);
    }

    @Override
    public String getMethod() throws Exception {
        Method m = requestClass.getMethod("getMethod");
        return (String) m.invoke(request);
    }

    @Override
    public String getQueryString() throws Exception {
        Method m = requestClass.getMethod("getQueryString");
        return (String) m.invoke(request);
    }

    @Override
    public Map getParameterMap() throws Exception {
        Method m = requestClass.getMethod("getParameterMap");
        return (Map) m.invoke(request);
    }

    @Override
    public String getHeader(String name) throws Exception {
        Method m = requestClass.getDeclaredMethod("getHeader", new Class[]{String.class});
        m.setAccessible(true);
        return (String) m.invoke(request, new Object[]{name});
    }

    @Override
    public List<String> getHeaderNames() throws Exception {
        // The header-name Enumeration is copied into a List so that callers can iterate it more
        // than once.
        Enumeration<String> e = (Enumeration<String>) requestClass.getMethod("getHeaderNames").invoke(request);
        List<String> headerNames = new ArrayList<>();
        while (e.hasMoreElements()) {
            headerNames.add(e.nextElement());
        }
        return headerNames;
    }

    @Override
    public void setCharacterEncoding(String charset) throws Exception {
        Method m = requestClass.getMethod("setCharacterEncoding", new Class[]{String.class});
        m.setAccessible(true);
        m.invoke(request, new Object[]{charset});
    }

    @Override
    public long getContentLength() throws Exception {
        Method m = requestClass.getMethod("getContentLength");
        m.setAccessible(true);
        // The reflective result is a boxed int. It is unboxed and then widened to long for the
        // interface's return type.
        return (int) m.invoke(request);
    }

    @Override
    public String getRemoteIP() throws Exception {
        // The forwarded-for header takes precedence; the socket's remote address is used only when
        // that header is absent.
        String ip = getHeader("X-FORWARDED-FOR");
        if (ip == null) {
            Method m = requestClass.getMethod("getRemoteAddr");
            ip = (String) m.invoke(request);
        }
        return ip;
    }
}
