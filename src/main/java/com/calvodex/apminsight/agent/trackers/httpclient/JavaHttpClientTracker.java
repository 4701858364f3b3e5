/*
 * Tracks requests made through the JDK HttpClient, reaching its request and response objects only
 * through toString and reflection. The constructor splits the request's string form into URL and
 * method. quit then takes the response: the return value itself for send, otherwise the result
 * field of the returned future. From it, quit parses the status code and the X-Site24x7-DT-Data
 * header, then drops the response reference. The header, parameter and size getters work from the
 * stored URL or the object passed in, and return null or -1 when they find nothing.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class JavaHttpClientTracker extends AbstractHttpClientTracker {

    private Object respObj;
    private long respSize = -1;

    public JavaHttpClientTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        try {
            String[] urlParts = args[0].toString().split(" ");
            if (urlParts.length >= 2) {
                this.httpUrl = urlParts[0];
                this.method = urlParts[1];
            } else {
                JavaAgent.logger.warn("[JavaHttpClientTracker] Unable to parse request URL and method from req object of class " + pointcutProperties.getInterceptedClassName());
            }
        } catch (Throwable th) {
            // Any failure, including a missing or null first argument, leaves httpUrl null.
            httpUrl = null;
            JavaAgent.logger.warn("[JavaHttpClientTracker] Unable to construct the http url. Exception: " + th.getMessage());
        }
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
        if (returnValue != null) {
            // A synchronous send returns the response itself. For any other intercepted method,
            // the response is read from the private result field declared on the return value's
            // superclass. If that reflection fails, respObj keeps its previous value.
            if (this.pointcutProperties.getInterceptedMethodName().equals("send")) {
                this.respObj = returnValue;
            } else {
                try {

                    Field f = returnValue.getClass().getSuperclass().getDeclaredField("result");
                    f.setAccessible(true);
                    this.respObj = f.get(returnValue);
                } catch (Throwable th) {
                    JavaAgent.logger.warn("[JavaHttpClientTracker] Unable to get response object from return value. " + th.getMessage());
                }
            }

            try {
                // Parsed from the response, which for an async call is the future's result. If
                // parsing fails, the stored status code is left unchanged.
                this.statusCode = getStatusCode(this.respObj);
            } catch (Throwable th) {
                JavaAgent.logger.warn("[JavaHttpClientTracker] Unable to parse status code from response. " + th.getMessage());
            }
            // If respObj is null or has no headers, this returns the existing dtData, so an
            // earlier value survives.
            this.dtData = getDTHeaderFromResponse(this.respObj);
        }
        JavaAgent.logger.trace("[DistributedTracing] Incoming response, url " + this.httpUrl + " DT-DATA:" + this.dtData);
        // Clearing respObj stops the tracker from holding the response after the call has ended.
        this.respObj = null;
    }

    @Override
    public String getRequestUrl(Object requestObject) {
        return this.httpUrl == null ? "" : this.httpUrl;
    }

    @Override
    public String getHttpMethod(Object requestObject) {
        return this.method == null ? "" : this.method;
    }

    @Override
    public int getStatusCode(Object respObj) {
        // Takes the third space-separated token of the response's string form as the code. A
        // shorter string throws ArrayIndexOutOfBoundsException and a non-numeric token throws
        // NumberFormatException; both are left to the caller, and quit catches them.
        return Integer.parseInt(respObj.toString().split(" ")[2]);
    }

    @Override
    public String getDTHeaderFromResponse(Object respObj) {
        try {

            // Calls headers() and then firstValue on its result, both reflectively. Only the first
            // value of X-Site24x7-DT-Data is returned. An absent header or any failure falls
            // through to the current dtData.
            Method m = respObj.getClass().getMethod("headers");
            m.setAccessible(true);
            Object allheaders = m.invoke(respObj);
            m = allheaders.getClass().getMethod("firstValue", String.class);
            m.setAccessible(true);
            Optional<String> header = (Optional<String>) m.invoke(allheaders, "X-Site24x7-DT-Data");
            if (header.isPresent()) {
                return header.get();
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[JavaHttpClientTracker] Exception while reading response header. " + th.getMessage());
        }
        return this.dtData;
    }

    @Override
    public void setDTHeaderInRequest(Object requestObject) {
    }

    @Override
    public Map<String, List<String>> getRequestHeaders(Object requestObject, String excludePattern) {
        return extractHeaders(requestObject, true, excludePattern);
    }

    @Override
    public Map<String, List<String>> getResponseHeaders(Object responseObject, String excludePattern) {
        return extractHeaders(responseObject, false, excludePattern);
    }

    /**
     * Parses the stored URL rather than requestObject. Everything after the first '?' is split on
     * '&', and each pair on its first '='; pairs without '=' are dropped. For example,
     * "?a=1&a=2&b" gives {a=[1,2]}. Values are not URL-decoded, and an empty result is returned as
     * null.
     */
    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        Map<String, List<String>> parameters = new HashMap<>();
        try {
            if (this.httpUrl != null && this.httpUrl.contains("?")) {
                String query = this.httpUrl.substring(this.httpUrl.indexOf('?') + 1);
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
        } catch (Throwable th) {
            JavaAgent.logger.warn("[JavaHttpClientTracker] Exception while extracting request parameters. " + th.getMessage());
        }
        return parameters.isEmpty() ? null : parameters;
    }

    @Override
    public long getRequestSize(Object requestObject) {
        return extractContentSize(requestObject, true);
    }

    @Override
    public long getResponseSize(Object responseObject) {
        return extractContentSize(responseObject, false);
    }

    private long extractContentSize(Object entityObject, boolean isRequest) {
        return -1;
    }

    /**
     * Reads the object's headers() and then map() reflectively. Each value list is copied into a
     * new ArrayList, so the result does not share lists with the client's headers. Names matching
     * excludePattern are skipped, and a null pattern keeps every header.
     */
    private Map<String, List<String>> extractHeaders(Object httpObject, boolean isRequest, String excludePattern) {
        Map<String, List<String>> headers = new HashMap<>();
        try {
            Method m = httpObject.getClass().getMethod("headers");
            m.setAccessible(true);
            Object httpHeaders = m.invoke(httpObject);
            if (httpHeaders != null) {
                Method mapMethod = httpHeaders.getClass().getMethod("map");
                mapMethod.setAccessible(true);
                Map<String, List<String>> headerMap = (Map<String, List<String>>) mapMethod.invoke(httpHeaders);
                if (headerMap != null) {
                    for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
                        String name = entry.getKey();
                        // For responses only, the first value of a header named exactly
                        // "content-length", lowercase, is parsed into respSize. Once a parse
                        // succeeds, respSize is non-negative and later entries are not parsed
                        // again.
                        if (!isRequest && this.respSize < 0 && name.equals("content-length")) {
                            try {
                                this.respSize = Long.parseLong(entry.getValue().get(0));
                            } catch (NumberFormatException e) {
                                JavaAgent.logger.warn("[JavaHttpClientTracker] Unable to parse Content-Length header value: " + entry.getValue().get(0));
                            }

                        }
                        if (excludePattern == null || !name.matches(excludePattern)) {
                            headers.put(name, new ArrayList<>(entry.getValue()));
                        }
                    }
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[JavaHttpClientTracker] Exception while extracting " + (isRequest ? "request" : "response") + " headers. " + th.getMessage());
        }
        // An empty map, including one left empty by a failure, is returned as null.
        return headers.isEmpty() ? null : headers;
    }
}
