/*
 * Tracks requests made through the Jetty HTTP client, reading the request and response only by
 * reflection on their getter methods. The constructor records the URI and method from the
 * intercepted object, and quit reads the status code from the returned response. When reflection
 * fails, each getter falls back to the stored value, to null or to -1, and the failure is logged
 * or ignored rather than rethrown. Distributed tracing headers are neither added nor read here.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JettyHttpClientTracker extends AbstractHttpClientTracker {

    public JettyHttpClientTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        // If reflection fails, getRequestUrl falls back to whatever httpUrl already holds at this
        // point in construction.
        this.httpUrl = getRequestUrl(thiz);
        this.method = getHttpMethod(thiz);
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
        // A null return value, or one without getStatus, makes getStatusCode fall back to the
        // stored code, so the previous value is kept.
        statusCode = getStatusCode(returnValue);
    }

    @Override
    public String getRequestUrl(Object requestObject) {
        try {
            Method m = requestObject.getClass().getMethod("getURI");
            // A null URI throws here, and the method then falls back to the stored URL.
            return m.invoke(requestObject).toString();
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[JettyClientTracker] Error retrieving uri from Jetty Client. Exception: " + th.getMessage());
        }
        return this.httpUrl;
    }

    @Override
    public String getHttpMethod(Object requestObject) {
        try {
            Method m = requestObject.getClass().getMethod("getMethod");
            return m.invoke(requestObject).toString();
        } catch (Throwable th) {
            // fall back to the stored method
        }
        return this.method;

    }

    @Override
    public int getStatusCode(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("getStatus");
            // The returned value is cast and unboxed to int; a null result throws, and the stored
            // code is used instead.
            return (int) m.invoke(respObj);
        } catch (Throwable th) {
            // fall back to the stored status code
        }
        return this.statusCode;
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
        return extractHeaders(requestObject, excludePattern, "request");
    }

    @Override
    public Map<String, List<String>> getResponseHeaders(Object responseObject, String excludePattern) {
        return extractHeaders(responseObject, excludePattern, "response");
    }

    /**
     * Walks the names from getFieldNames() and fetches getValues(name) for each one. Names
     * matching excludePattern are skipped before their values are fetched, and only non-empty
     * value lists are kept, as copies. If getFieldNames does not return an Iterable, no headers
     * are collected and the result is null.
     */
    private Map<String, List<String>> extractHeaders(Object requestOrResponseObject, String excludePattern, String objType) {
        Map<String, List<String>> headers = new HashMap<>();
        try {
            Method m = requestOrResponseObject.getClass().getMethod("getHeaders");
            Object headersObj = m.invoke(requestOrResponseObject);
            if (headersObj != null) {
                Method getFieldNamesMethod = headersObj.getClass().getMethod("getFieldNames");
                Method getValuesMethod = headersObj.getClass().getMethod("getValues", String.class);
                Object fieldNamesIterator = getFieldNamesMethod.invoke(headersObj);
                if (fieldNamesIterator instanceof Iterable) {
                    for (Object fieldName : (Iterable<?>) fieldNamesIterator) {
                        String name = fieldName.toString();
                        if (excludePattern != null && name.matches(excludePattern)) {
                            continue;
                        }
                        Object valuesObj = getValuesMethod.invoke(headersObj, name);
                        if (valuesObj instanceof List) {
                            List<String> values = (List<String>) valuesObj;
                            if (!values.isEmpty()) {
                                headers.put(name, new ArrayList<>(values));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            JavaAgent.logger.warn("[JettyHttpClient] Unable to extract " + objType + " headers. Exception: " + e.getMessage());
        }
        return headers.isEmpty() ? null : headers;
    }

    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        Map<String, List<String>> parameters = new HashMap<>();
        try {
            String url = getRequestUrl(requestObject);
            if (url != null && url.contains("?")) {
                String query = url.substring(url.indexOf('?') + 1);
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
            JavaAgent.logger.warn("[JettyHttpClient] Unable to extract request parameters. Exception: " + e.getMessage());
        }
        return parameters.isEmpty() ? null : parameters;
    }

    @Override
    public long getRequestSize(Object requestObject) {
        try {
            // The request size is the content provider's getLength() result, returned as it is. A
            // request with no content gives -1, and a result that is not a Long throws and also
            // gives -1.
            Method m = requestObject.getClass().getMethod("getContent");
            Object contentProvider = m.invoke(requestObject);
            if (contentProvider == null) {
                return -1;
            }
            m = contentProvider.getClass().getMethod("getLength");
            return (long) m.invoke(contentProvider);
        } catch (Exception e) {
            JavaAgent.logger.warn("[JettyHttpClient] Unable to extract request size. Exception: " + e.getMessage());
            return -1;
        }
    }

    @Override
    public long getResponseSize(Object responseObject) {
        try {
            // Reuses extractHeaders with no exclusion pattern and then looks up the exact key
            // "Content-Length". A header stored under different casing is therefore not found, and
            // the size is -1.
            Map<String, List<String>> headers = extractHeaders(responseObject, null, "response");
            if (headers == null || !headers.containsKey("Content-Length")) {
                return -1;
            }
            List<String> contentLengthValues = headers.get("Content-Length");
            if (contentLengthValues.isEmpty()) {
                return -1;
            }
            // A non-numeric value throws NumberFormatException, which the catch below turns into
            // -1.
            return Long.parseLong(contentLengthValues.get(0));
        } catch (Exception e) {
            JavaAgent.logger.warn("[JettyHttpClient] Unable to extract response size. Exception: " + e.getMessage());
            return -1;
        }
    }

}
