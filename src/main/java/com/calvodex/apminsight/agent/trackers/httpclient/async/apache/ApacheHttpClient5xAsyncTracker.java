/*
 * Tracks an outgoing asynchronous HTTP call by reading the client's request and response objects
 * through reflection only, calling getUri, getMethod, addHeader, getCode, getHeaders and
 * getFirstHeader by name. The constructor takes the first request argument, records its URL and
 * HTTP method, and then adds the distributed-tracing id header. quit lets the base tracker finish
 * and then stores the returned object as the callback object. Each reflective getter logs its
 * failure and returns the value already held in the matching inherited field, so one missing
 * method never stops the call from being traced. Header and query-parameter maps come back as null
 * rather than empty.
 */
package com.calvodex.apminsight.agent.trackers.httpclient.async.apache;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.httpclient.async.AbstractAsyncHttpClientTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApacheHttpClient5xAsyncTracker extends AbstractAsyncHttpClientTracker {

    /**
     * Only reqObjectArray[0] is read, and a null first element leaves the URL and method unset.
     * The URL is read before the header is added because the trace log in setDTHeaderInRequest
     * prints httpUrl. An empty array throws, and the catch then clears httpUrl so that no partial
     * value is kept.
     */
    public ApacheHttpClient5xAsyncTracker(PointcutProperties pointcutData, Object thiz, Object futureCallBackObject, Object[] reqObjectArray) {
        super(pointcutData, thiz, reqObjectArray);
        Object reqObject = null;
        try {
            if ((reqObject = reqObjectArray[0]) != null) {
                httpUrl = getRequestUrl(reqObject);
                method = getHttpMethod(reqObject);
                setDTHeaderInRequest(reqObject);
            }
        } catch (Throwable th) {
            httpUrl = null;
            JavaAgent.logger.warn("[ApacheHttpClient5xAsyncTracker] Unable to construct the http url. Exception: " + th.getMessage());
        } finally {
            reqObject = null;
        }
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        // The base tracker handles the exit first; the returned object is then recorded as the
        // callback object.
        super.quit(opcode, returnValue);
        setCallbackObj(returnValue);
    }

    @Override
    public String getRequestUrl(Object requestObject) {
        try {
            // toString on a null URI throws, and the catch then returns the current httpUrl field
            // instead.
            Method getURI = requestObject.getClass().getMethod("getUri");
            getURI.setAccessible(true);
            return getURI.invoke(requestObject).toString();
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[ApacheHttpClient5xAsyncTracker] Unable to get request URL. " + th.getMessage());
        }
        return httpUrl;
    }

    @Override
    public String getHttpMethod(Object requestObject) {
        try {
            Method m = requestObject.getClass().getMethod("getMethod");
            m.setAccessible(true);
            // The fallback is the method field, so a failed lookup keeps whatever method was
            // already recorded.
            return m.invoke(requestObject).toString();
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xAsyncTracker] Unable to get request method. " + th);
        }
        return method;
    }

    @Override
    public int getStatusCode(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("getCode");
            m.setAccessible(true);
            // The cast unboxes an Integer; a non-Integer or null result throws and falls back to
            // the statusCode field.
            return (Integer) m.invoke(respObj);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xAsyncTracker] Unable to get status code. " + th.getMessage());
        }
        return statusCode;
    }

    @Override
    public void setDTHeaderInRequest(Object requestObject) {
        try {
            // The header is added only when this thread's sequence has a config with distributed
            // tracing enabled. Only Exception is caught, so an Error here reaches the constructor,
            // whose Throwable catch clears httpUrl.
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            if (seqSpace.getConfig() != null && seqSpace.getConfig().isDistributedTracingEnabled()) {
                Method m = requestObject.getClass().getMethod("addHeader", String.class, Object.class);
                m.invoke(requestObject, "X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());
                JavaAgent.logger.trace("[ApacheHttpClient5xAsyncTracker - DistributedTracing] Outgoing request id added to header " + httpUrl);
            }
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "[ApacheHttpClient5xAsyncTracker] Unable to set DT header in request. Exception: " + e.getMessage());
        }
    }

    @Override
    public String getDTHeaderFromResponse(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("getFirstHeader", String.class);
            m.setAccessible(true);
            // When the response has no such header, getFirstHeader gives null and the dtData field
            // is returned unchanged.
            Object header = m.invoke(respObj, "X-Site24x7-DT-Data");
            if (header != null) {
                m = header.getClass().getMethod("getValue");
                return (String) m.invoke(header);
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xAsyncTracker] Exception while reading response header. " + th.getMessage());
        }
        return dtData;
    }

    @Override
    public Map<String, List<String>> getRequestHeaders(Object requestObject, String excludePattern) {
        return extractHeaders(requestObject, true, excludePattern);
    }

    @Override
    public Map<String, List<String>> getResponseHeaders(Object responseObject, String excludePattern) {
        return extractHeaders(responseObject, false, excludePattern);
    }

    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        // The query is everything after the first '?', split on '&' and then on the first '='. For
        // example "?a=1&a=2&b&c=x=y" gives a=[1,2] and c=[x=y], while "b" is dropped because it
        // has no '='. Values are not URL-decoded.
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
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xAsyncTracker] Exception while extracting request parameters. " + th.getMessage());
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
        return -1L;
    }

    /**
     * Common method to extract headers from either request or response objects.
     *
     * @param headerObject The object containing headers (request or response).
     * @param isRequest    True if it's a request object, false if it's a response object.
     * @param excludePattern Pattern of headers to exclude.
     * @return Map of header names to lists of values, or null if no headers found.
     */
    private Map<String, List<String>> extractHeaders(Object headerObject, boolean isRequest, String excludePattern) {
        Map<String, List<String>> headers = new HashMap<>();

        try {
            Class<?> clz = headerObject.getClass();
            String methodName = "getHeaders";

            // getHeaders must return an Object[]. Each element must expose getName and getValue.
            Method m = clz.getMethod(methodName);
            m.setAccessible(true);
            Object[] headerArray = (Object[]) m.invoke(headerObject);

            if (headerArray != null) {
                for (Object headerObj : headerArray) {
                    Method getNameMethod = headerObj.getClass().getMethod("getName");
                    Method getValueMethod = headerObj.getClass().getMethod("getValue");

                    getNameMethod.setAccessible(true);
                    getValueMethod.setAccessible(true);

                    String name = (String) getNameMethod.invoke(headerObj);
                    String value = (String) getValueMethod.invoke(headerObj);

                    // String.matches tests the whole name against the regex, so "X-.*" excludes
                    // "X-Foo" but "X-" does not. A null pattern throws, and the entries collected
                    // up to that point are still returned. Names are case-sensitive keys, and
                    // repeated names keep their values in order.
                    if (!name.matches(excludePattern)) {
                        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                    }
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xAsyncTracker] Exception while extracting " +
                    (isRequest ? "request" : "response") + " headers. " + th.getMessage());
        }

        return headers.isEmpty() ? null : headers;
    }


}
