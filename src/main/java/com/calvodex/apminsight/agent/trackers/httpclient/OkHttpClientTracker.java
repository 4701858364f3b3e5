/*
 * Tracks calls made through OkHttp by reflection. The constructor gets the request from the
 * intercepted call via request() and records its URL and method, and quit reads the status code
 * from the returned response. Headers come from headers().toMultimap(), query parameters from
 * url().query(), and sizes from body().contentLength(). Reflection failures fall back to stored
 * values, null or -1, and distributed tracing headers are neither added nor read.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OkHttpClientTracker extends AbstractHttpClientTracker {

    public OkHttpClientTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);

        try {
            // The intercepted object is the call rather than the request, so the request is
            // fetched first. The log shows getCause, which for an InvocationTargetException is the
            // exception thrown inside request().
            Method m = thiz.getClass().getMethod("request");
            m.setAccessible(true);
            Object request = m.invoke(thiz);
            this.httpUrl = getRequestUrl(request);
            this.method = getHttpMethod(request);
        } catch (Exception e) {
            JavaAgent.logger.warn("[OkHttpCLient] Unable to get request details. Exception: " + e.getCause());
        }
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
        // A null return value, or one without code(), keeps the previous status code, because
        // getStatusCode falls back on any exception.
        statusCode = getStatusCode(returnValue);
    }

    @Override
    public String getRequestUrl(Object requestObject) {
        try {
            Method m = requestObject.getClass().getMethod("url");
            m.setAccessible(true);
            return m.invoke(requestObject).toString();
        } catch (Exception e) {
            return httpUrl;
        }
    }

    @Override
    public String getHttpMethod(Object requestObject) {
        try {
            Method m = requestObject.getClass().getMethod("method");
            m.setAccessible(true);
            return m.invoke(requestObject).toString();
        } catch (Exception e) {
            return method; // fallback
        }
    }

    @Override
    public int getStatusCode(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("code");
            m.setAccessible(true);
            return (int) m.invoke(respObj);
        } catch (Exception e) {
            return statusCode;
        }
    }

    @Override
    public void setDTHeaderInRequest(Object requestObject) {

    }

    @Override
    public String getDTHeaderFromResponse(Object respObj) {
        return null;
    }

    @Override
    public Map<String, List<String>> getRequestHeaders(Object requestObject, String excludePattern) {
        return extractHeaders(requestObject, excludePattern);
    }

    @Override
    public Map<String, List<String>> getResponseHeaders(Object responseObject, String excludePattern) {
        return extractHeaders(responseObject, excludePattern);
    }

    /**
     * excludePattern must not be null: String.matches with a null pattern throws, the exception is
     * caught, and the whole result becomes null. Value lists are stored as toMultimap returns
     * them, without copying.
     */
    private Map<String, List<String>> extractHeaders(Object requestOrResponseObject, String excludePattern) {
        Map<String, List<String>> filteredHeaders = new HashMap<>();
        try {
            Method m = requestOrResponseObject.getClass().getMethod("headers");
            m.setAccessible(true);
            Object headersObj = m.invoke(requestOrResponseObject);
            m = headersObj.getClass().getMethod("toMultimap");
            m.setAccessible(true);
            Map<String, List<String>> allHeaders = (Map<String, List<String>>) m.invoke(headersObj);
            for (Map.Entry<String, List<String>> entry : allHeaders.entrySet()) {
                if (!entry.getKey().matches(excludePattern)) {
                    filteredHeaders.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            JavaAgent.logger.warn("[OkHttpClient] Unable to extract headers. Exception: " + e.getMessage());
        }
        return filteredHeaders.isEmpty() ? null : filteredHeaders;
    }

    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        Map<String, List<String>> parameters = new HashMap<>();
        try {
            // Reads the query through the URL object's query(). For example, a query "a=1&a=2&c"
            // gives {a=[1,2]}, because pairs without '=' are dropped. A null or empty query
            // returns null.
            Method urlMethod = requestObject.getClass().getMethod("url");
            Object urlObj = urlMethod.invoke(requestObject);
            Method queryMethod = urlObj.getClass().getMethod("query");
            String query = (String) queryMethod.invoke(urlObj);
            if (query != null && !query.isEmpty()) {
                String[] pairs = query.split("&");
                for (String pair : pairs) {
                    String[] keyValue = pair.split("=", 2);
                    if (keyValue.length == 2) {
                        String key = keyValue[0];
                        String value = keyValue[1];
                        parameters.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                    }
                }
            }
        } catch (Exception e) {
            JavaAgent.logger.warn("[OkHttpClient] Unable to extract request parameters. Exception: " + e.getMessage());
        }
        return parameters.isEmpty() ? null : parameters;
    }

    @Override
    public long getRequestSize(Object requestObject) {
        return extractContentLength(requestObject, "request");
    }

    @Override
    public long getResponseSize(Object responseObject) {
        return extractContentLength(responseObject, "response");
    }

    /**
     * Requests and responses both expose body(), so one helper serves both. A missing body gives
     * -1; otherwise contentLength() is returned unchanged, and OkHttp reports -1 there when the
     * length is unknown.
     */
    private long extractContentLength(Object requestOrResponseObject, String type) {
        try {
            Method m = requestOrResponseObject.getClass().getMethod("body");
            Object bodyObj = m.invoke(requestOrResponseObject);
            if (bodyObj == null) {
                return -1;
            }
            m = bodyObj.getClass().getMethod("contentLength");
            return (long) m.invoke(bodyObj);
        } catch (Exception e) {
            JavaAgent.logger.warn("[OkHttpClient] Unable to extract " + type + " content length. Exception: " + e.getMessage());
            return -1;
        }
    }
}
