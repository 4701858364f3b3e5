/*
 * Records one outgoing request made with the 5.x-style Apache HTTP client, using reflection so the
 * agent needs no compile-time link to the client classes. The constructor reads the URL and HTTP
 * method from the request and, when distributed tracing is on, writes tracing headers into it
 * before it is sent. quit later reads the status code and any returned tracing data from the
 * response. The header, query-parameter and body-size getters serve the superclass on demand, and
 * each reflective failure is logged and turned into a fallback value instead of reaching the
 * application's call.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApacheHttpClient5xReqTracker extends AbstractHttpClientTracker {

    /**
     * Holds the response only while quit runs and is cleared there, so the tracker does not keep
     * the response alive after the call.
     */
    private Object respObj;

    public ApacheHttpClient5xReqTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        // Only the request in args[1] is handed to the superclass as the call's arguments;
        // args[0], when present, supplies the target used as the URL.
        super(pointcutProperties, thiz, new Object[]{args[1]});

        try {
            httpUrl = args[0] != null ? args[0].toString() : getRequestUrl(args[1]);
            method = getHttpMethod(args[1]);
            setDTHeaderInRequest(args[1]);

        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xTracker] Exception in constructor: " + th.getMessage());
            httpUrl = null;
        }
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        // The superclass runs first; the response-derived fields are filled afterward from
        // returnValue.
        super.quit(opcode, returnValue);
        respObj = returnValue;
        statusCode = getStatusCode(respObj);
        dtData = getDTHeaderFromResponse(respObj);
        JavaAgent.logger.trace("[ApacheHttpClient5xTracker - DistributedTracing] Incoming response, url " + httpUrl + " DT-DATA:" + dtData);
        respObj = null;
    }

    @Override
    public String getRequestUrl(Object requestObject) {
        try {
            Method getURI = requestObject.getClass().getMethod("getUri");
            getURI.setAccessible(true);
            // Concatenating with "" turns a null URI into the text "null" instead of throwing.
            return (getURI.invoke(requestObject) + "");
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[ApacheHttpClient5xTracker] Unable to get request URL. " + th.getMessage());
            // Falls back to whatever httpUrl currently holds.
            return httpUrl;
        }
    }

    @Override
    public String getHttpMethod(Object requestObject) {
        try {
            Method m = requestObject.getClass().getMethod("getMethod");
            m.setAccessible(true);
            return m.invoke(requestObject).toString();

        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xTracker] Unable to get request type. " + th);
            // Falls back to the method value already stored on the tracker.
            return method;
        }
    }

    @Override
    public int getStatusCode(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("getCode");
            m.setAccessible(true);
            // The reflective result is unboxed by the cast; a non-Integer result throws, and the
            // catch returns the current statusCode.
            return (int) m.invoke(respObj);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xTracker] Unable to get status code. " + th.getMessage());
            return statusCode;
        }
    }


    @Override
    public void setDTHeaderInRequest(Object requestObject) {
        try {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            // Headers are added only when this thread's sequence has a config with distributed
            // tracing switched on; otherwise the request is left untouched.
            if (seqSpace.getConfig() != null && seqSpace.getConfig().isDistributedTracingEnabled()) {
                // getMethod needs the exact declared parameter types, and this client's addHeader
                // takes an Object value, so String and Object are used here.
                Method m = requestObject.getClass().getMethod("addHeader", String.class, Object.class);
                m.setAccessible(true);
                m.invoke(requestObject, "X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());

                // Builds a W3C traceparent value: version 00, the root tracker's trace ID, this
                // tracker's spanID, and flags 01 (sampled).
                String id = "00-" + seqSpace.getRootTracker().getTraceID() + "-" + spanID + "-" + "01";
                m.invoke(requestObject, "traceparent", id);

                JavaAgent.logger.trace("[ApacheHttpClient5xTracker - DistributedTracing] Outgoing request id added to header " + httpUrl);
            }
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "[ApacheHttpClient5xTracker] Unable to set DT header in request. Exception: " + e.getMessage());
        }
    }

    @Override
    public String getDTHeaderFromResponse(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("getFirstHeader", String.class);
            m.setAccessible(true);
            // Only the first header with this name is read; a missing header or a failure leaves
            // dtData as it was.
            Object header = m.invoke(respObj, "X-Site24x7-DT-Data");
            if (header != null) {
                m = header.getClass().getMethod("getValue");
                return (String) m.invoke(header);
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xTracker] Exception while reading response header. " + th.getMessage());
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
        Map<String, List<String>> parameters = new HashMap<>();
        try {
            String url = getRequestUrl(requestObject);
            if (url != null && url.contains("?")) {
                // The query is everything after the first '?'. Pairs are split on '&', and each
                // pair is split at its first '=' only. So "?a=1&b&a=2&c=x=y" yields a=[1,2] and
                // c=[x=y], while "b", which has no '=', is dropped. Values are not URL-decoded.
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
            JavaAgent.logger.warn("[ApacheHttpClient] Exception while extracting request parameters. " + th.getMessage());
        }
        // An empty result is reported as null rather than as an empty map.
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

    /**
     * The size comes from the message's entity. The result is -1 when there is no entity or
     * reflection fails; otherwise the entity's own getContentLength value is returned unchanged.
     */
    private long extractContentSize(Object entityObject, boolean isRequest) {
        try {
            Method m = entityObject.getClass().getMethod("getEntity");
            m.setAccessible(true);
            Object entityObj = m.invoke(entityObject);
            if (entityObj == null) {
                return -1;
            }

            m = entityObj.getClass().getMethod("getContentLength");
            m.setAccessible(true);
            return (long) m.invoke(entityObj);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient] Exception while extracting " + (isRequest ? "request" : "response") + " size. " + th.getMessage());
            return -1;
        }
    }

    /**
     * Each name is tested against excludePattern as a whole-string regex. Repeated names collect
     * all their values in arrival order. A failure midway keeps the headers gathered so far, and
     * an empty result is returned as null.
     */
    private Map<String, List<String>> extractHeaders(Object headerObject, boolean isRequest, String excludePattern) {
        Map<String, List<String>> headers = new HashMap<>();

        try {
            Class<?> clz = headerObject.getClass();
            String methodName = "getHeaders";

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

                    if (!name.matches(excludePattern)) {
                        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                    }
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xReqTracker] Exception while extracting " + (isRequest ? "request" : "response") + " headers. " + th.getMessage());
        }
        return headers.isEmpty() ? null : headers;
    }

}
