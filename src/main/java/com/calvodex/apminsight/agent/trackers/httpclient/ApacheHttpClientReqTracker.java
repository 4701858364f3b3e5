/*
 * Tracks one outgoing request for two shapes of Apache HTTP client by reflection, choosing method
 * names on each call from the runtime class name. The constructor resolves the URL and HTTP method
 * from the request in args[0] and adds tracing headers when enabled. When the URL is relative, it
 * prefixes a host taken from args[1]. quit takes the status from the return value. It reads
 * returned tracing data either from that value or, for the relocated client, from the request
 * object kept since construction, because that client exposes response headers on the same object.
 * Failures are logged and replaced by fallback values.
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

/**
 * Handles two request/response shapes by reflection. One is the client with getURI, setHeader and
 * getStatusLine. The other is the relocated client under com.calvodex.org.apache.commons,
 * which uses getName, setRequestHeader and its own header getters.
 */
public class ApacheHttpClientReqTracker extends AbstractHttpClientTracker {

    /**
     * Set to the request object in the constructor, possibly replaced in quit by the object whose
     * response headers are read, and cleared at the end of quit.
     */
    private Object respObj;

    public ApacheHttpClientReqTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        try {
            httpUrl = getRequestUrl(args[0]);
            method = getHttpMethod(args[0]);
            setDTHeaderInRequest(args[0]);
            // Kept because the relocated client answers getResponseHeader on this same method
            // object once the call has run.
            respObj = args[0];

            // A URL that is missing or does not start with "http" is treated as relative and
            // prefixed with the host from args[1], when one is passed.
            if ((httpUrl == null || !httpUrl.startsWith("http"))
                    && args.length > 1 && args[1] != null) {
                // A HostConfiguration supplies its base through getHostURL; any other object uses
                // its toString.
                if(args[1].getClass().getSimpleName().equals("HostConfiguration")){
                    Method m = args[1].getClass().getMethod("getHostURL");
                    httpUrl = m.invoke(args[1]).toString() + (httpUrl != null ? ((httpUrl.length() > 0 && httpUrl.charAt(0) == '/') ? httpUrl : "/" + httpUrl) : "/");
                }else{
                    httpUrl = args[1].toString()+ (httpUrl != null ? ((httpUrl.length() > 0 && httpUrl.charAt(0) == '/') ? httpUrl : "/" + httpUrl) : "/");
                }
            }
        } catch (Throwable th) {
            // Any failure discards the URL, so no partly built value is recorded.
            httpUrl = null;
            JavaAgent.logger.warn("[ApacheHttpClientTracker] Unable to construct the http url. Exception: " + th.getMessage());
        }
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
        // An Integer returnValue is taken as the status itself; any other value goes through the
        // status-line lookup.
        statusCode = getStatusCode(returnValue);
        // The intercepted class name is in JVM internal form with slashes, while the class-name
        // checks elsewhere use dots. For the relocated client the stored request object stays the
        // header source; otherwise the response returned by the call is used.
        respObj = pointcutProperties.getInterceptedClassName().startsWith("com/calvodex/org/apache/commons") ? respObj : returnValue;
        dtData = getDTHeaderFromResponse(respObj);
        JavaAgent.logger.trace("[DistributedTracing] Incoming response, url " + httpUrl + " DT-DATA:" + dtData);
        respObj = null;
    }

    @Override
    public String getRequestUrl(Object requestObject) {
        try {
            Method getURI = requestObject.getClass().getMethod("getURI");
            getURI.setAccessible(true);
            // Concatenating with "" turns a null URI into the text "null".
            return (getURI.invoke(requestObject) + "");
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "ApacheHttpClientRequest Unable to get request URL. " + th.getMessage());
            // Falls back to whatever httpUrl currently holds.
            return httpUrl;
        }
    }

    @Override
    public String getHttpMethod(Object requestObject) {
        try {
            Class<?> clz = requestObject.getClass();
            // The relocated client exposes its HTTP verb through getName; the other shape uses
            // getMethod.
            Method m = clz.getMethod(clz.getName().startsWith("com.calvodex.org.apache.commons") ? "getName" : "getMethod");
            m.setAccessible(true);
            return m.invoke(requestObject).toString();

        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient] Unable to get request type. " + th);
            return method;
        }
    }

    @Override
    public int getStatusCode(Object respObj) {
        if (respObj instanceof Integer) {
            return (Integer) respObj;
        }
        try {
            // Two reflective steps: getStatusLine(), then getStatusCode() on the returned line.
            // Any failure returns the current statusCode.
            Method m = respObj.getClass().getMethod("getStatusLine");
            m.setAccessible(true);
            Object statusline = m.invoke(respObj);
            m = statusline.getClass().getMethod("getStatusCode");
            m.setAccessible(true);
            return (int) m.invoke(statusline);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient] Unable to get status code. " + th.getMessage());
            return statusCode;
        }
    }

    @Override
    public void setDTHeaderInRequest(Object requestObject) {
        try {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            // Headers are written only when this thread's sequence has a config with distributed
            // tracing enabled.
            if (seqSpace.getConfig() != null && seqSpace.getConfig().isDistributedTracingEnabled()) {
                Class<?> reqClass = requestObject.getClass();
                // The setter is chosen by class name: setRequestHeader for the relocated client,
                // setHeader otherwise. Both are looked up with two String parameters.
                Method m = reqClass.getMethod((reqClass.getName().startsWith("com.calvodex.org.apache.commons")) ? "setRequestHeader" : "setHeader",
                        String.class, String.class);
                m.invoke(requestObject, "X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());
                // Builds a W3C traceparent value: version 00, the root tracker's trace ID, this
                // tracker's spanID, and flags 01 (sampled).
                String id = "00-" + seqSpace.getRootTracker().getTraceID() + "-" + spanID + "-" + "01";
                m.invoke(requestObject, "traceparent", id);

                JavaAgent.logger.trace("[DistributedTracing] Outgoing request id added to header " + httpUrl);
            }
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "Unable to set DT header in request. Exception: " + e.getMessage());
        }
    }

    @Override
    public String getDTHeaderFromResponse(Object respObj) {
        try {
            Class<?> respClass = respObj.getClass();
            // Both getters return a single header object whose getValue is read. A missing header
            // or a failure leaves dtData unchanged.
            Method m = respClass.getMethod((respClass.getName().startsWith("com.calvodex.org.apache.commons")) ?
                    "getResponseHeader" : "getFirstHeader", String.class);
            m.setAccessible(true);

            Object header = m.invoke(respObj, "X-Site24x7-DT-Data");
            if (header != null) {
                m = header.getClass().getMethod("getValue");
                return (String) m.invoke(header);
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient] Exception while reading response header. " + th.getMessage());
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

    private Map<String, List<String>> extractHeaders(Object headerObject, boolean isRequest, String excludePattern) {
        Map<String, List<String>> headers = new HashMap<>();
        try {
            Class<?> clz = headerObject.getClass();
            // The relocated client keeps request and response headers on one object under separate
            // getters, so isRequest picks between them. The other shape has a single getAllHeaders
            // per message.
            String methodName = clz.getName().startsWith("com.calvodex.org.apache.commons") ? (isRequest ? "getRequestHeaders" : "getResponseHeaders") : "getAllHeaders";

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

                    // The name must match excludePattern as a whole string to be skipped. Repeated
                    // names accumulate values in order, a failure midway keeps what was collected,
                    // and an empty map is returned as null.
                    if (!name.matches(excludePattern)) {
                        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                    }
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient] Exception while extracting " + (isRequest ? "request" : "response") + " headers. " + th.getMessage());
        }
        return headers.isEmpty() ? null : headers;
    }


    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        Map<String, List<String>> parameters = new HashMap<>();
        try {
            String url = getRequestUrl(requestObject);
            if (url != null && url.contains("?")) {
                // Parses the text after the first '?': "&" separates pairs and only the first '='
                // splits a pair. So "x=1&y" gives x=[1] and drops y. Values are not decoded.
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
     * Reads getEntity() and then its getContentLength(). The result is -1 when there is no entity
     * or reflection fails; otherwise the entity's value is passed through unchanged.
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
}
