/*
 * Tracks an asynchronous HTTP call whose arguments hold the request first, an optional target host
 * second and the callback last, using only reflection on the client objects. The constructor
 * stores the callback and records the request's URL and method. It then adds the tracing id header
 * and, when the URI is relative, prefixes it with the host. quit stores the inner future of a
 * wrapper return value when no callback was found. The status code, headers and body sizes are
 * read from the response through getStatusLine, getAllHeaders and getEntity, and each getter falls
 * back to the inherited field or -1 when reflection fails.
 */
package com.calvodex.apminsight.agent.trackers.httpclient.async.apache;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.httpclient.async.AbstractAsyncHttpClientTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApacheHttpClientAsyncTracker extends AbstractAsyncHttpClientTracker {

    public ApacheHttpClientAsyncTracker(PointcutProperties pointcutData, Object thiz, Object[] args) {
        // The request array passed to the base class is null; the request is read from args here
        // instead.
        super(pointcutData, thiz, null);

        try {
            // The last argument is taken as the callback, so with a single argument the request
            // itself is stored. Empty args throws, and the catch then leaves httpUrl null.
            setCallbackObj(args[args.length - 1]);
            httpUrl = getRequestUrl(args[0]);
            method = getHttpMethod(args[0]);
            setDTHeaderInRequest(args[0]);
            // relative request URI: prefix it with the target host passed as second argument
            if (((httpUrl == null) || !httpUrl.startsWith("http")) && args.length > 1 && args[1] != null) {
                httpUrl = args[1].toString() + ((httpUrl != null) ? ((httpUrl.length() > 0 && httpUrl.charAt(0) == '/') ? httpUrl : ("/" + httpUrl)) : "/");
            }
        } catch (Throwable th) {
            httpUrl = null;
            JavaAgent.logger.warn("[ApacheAsyncHttpClientTracker] Unable to construct the http url. Exception: " + th.getMessage());
        }
    }


    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
        // This fallback runs only when no callback was set and the return value's simple class
        // name is exactly FutureWrapper. Its declared "future" field is then read and stored as
        // the callback. A failure is only logged.
        if (getCallbackObj() == null && returnValue != null && returnValue.getClass().getSimpleName().equals("FutureWrapper")) {
            try {
                Field f = returnValue.getClass().getDeclaredField("future");
                f.setAccessible(true);
                setCallbackObj(f.get(returnValue));
            } catch (Throwable th) {
                JavaAgent.logger.warn("[ApacheAsync] Unable to get callback obj {}", th.getMessage());
            }
        }
    }

    @Override
    public String getRequestUrl(Object requestObject) {
        try {
            Method getURI = requestObject.getClass().getMethod("getURI");
            getURI.setAccessible(true);
            // String concatenation turns the URI into text without calling toString on it
            // directly.
            return getURI.invoke(requestObject) + "";
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[ApacheAsyncHttpClientRequest] Unable to get request URL. " + th.getMessage());
        }
        return httpUrl;
    }

    @Override
    public String getHttpMethod(Object requestObject) {
        try {
            Class<?> clz = requestObject.getClass();
            Method m = clz.getMethod("getMethod");
            m.setAccessible(true);
            return m.invoke(requestObject).toString();
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheAsyncHttpClient] Unable to get request type. " + th);
        }
        return method;
    }

    @Override
    public int getStatusCode(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("getStatusLine");
            m.setAccessible(true);
            // The code comes from the status line; a null status line throws, and the catch then
            // returns the statusCode field.
            Object statusline = m.invoke(respObj);
            m = statusline.getClass().getMethod("getStatusCode");
            m.setAccessible(true);
            return (Integer) m.invoke(statusline);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheAsyncHttpClient] Unable to get status code. " + th.getMessage());
        }
        return statusCode;
    }

    @Override
    public void setDTHeaderInRequest(Object requestObject) {
        try {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            // The same gate applies: the thread's sequence config must exist and have distributed
            // tracing enabled. The header is written through setHeader(String, String) on the
            // request.
            if (seqSpace.getConfig() != null && seqSpace.getConfig().isDistributedTracingEnabled()) {
                Class<?> reqClass = requestObject.getClass();
                Method m = reqClass.getMethod("setHeader", String.class, String.class);
                m.invoke(requestObject, "X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());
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
            Method m = respClass.getMethod("getFirstHeader", String.class);
            m.setAccessible(true);
            // A missing header yields null, and the stored dtData is then returned as is.
            Object header = m.invoke(respObj, "X-Site24x7-DT-Data");
            if (header != null) {
                m = header.getClass().getMethod("getValue");
                return (String) m.invoke(header);
            }

        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheAsyncHttpClient] Exception while reading response header. " + th.getMessage());
        }
        return dtData;
    }

    @Override
    public Map<String, List<String>> getRequestHeaders(Object requestObject, String excludePattern) {
        return extractHeaders(requestObject, "request", excludePattern);
    }

    @Override
    public Map<String, List<String>> getResponseHeaders(Object responseObject, String excludePattern) {
        return extractHeaders(responseObject, "response", excludePattern);
    }

    private Map<String, List<String>> extractHeaders(Object headerObject, String objectType, String excludePattern) {
        Map<String, List<String>> headers = new HashMap<>();

        try {
            // getAllHeaders must return an Object[]. The exclude pattern must match a header's
            // whole name to drop it. A failure partway through still returns the headers gathered
            // so far.
            Method m = headerObject.getClass().getMethod("getAllHeaders");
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
            JavaAgent.logger.warn("[ApacheAsyncHttpClient] Exception while extracting " + objectType + " headers. " + th.getMessage());
        }

        // An empty result is reported as null, so callers see null both when no headers were found
        // and when reflection failed at once.
        return headers.isEmpty() ? null : headers;
    }

    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        Map<String, List<String>> parameters = new HashMap<>();

        try {
            String url = getRequestUrl(requestObject);
            if (url != null && url.contains("?")) {
                // Only pairs with '=' are kept, and the value is split at the first '='. For
                // example "?x=1&y=&x=3" gives x=[1,3] and y=[""], while a URL without '?' gives
                // null.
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
            JavaAgent.logger.warn("[ApacheAsyncHttpClient] Exception while extracting request parameters. " + th.getMessage());
        }

        return parameters.isEmpty() ? null : parameters;
    }

    @Override
    public long getRequestSize(Object requestObject) {
        return extractContentSize(requestObject, "request");
    }

    @Override
    public long getResponseSize(Object responseObject) {
        return extractContentSize(responseObject, "response");
    }

    private long extractContentSize(Object entityObject, String objectType) {
        try {
            // Both requests and responses are read through getEntity. A message with no entity
            // reports -1, and so does any failure, such as a missing method or a non-Long content
            // length.
            Method m = entityObject.getClass().getMethod("getEntity");
            m.setAccessible(true);
            Object entityObj = m.invoke(entityObject);

            if (entityObj == null) {
                return -1L;
            }

            m = entityObj.getClass().getMethod("getContentLength");
            m.setAccessible(true);
            // The value from getContentLength is returned as given, with no check on it.
            return (Long) m.invoke(entityObj);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheAsyncHttpClient] Exception while extracting " + objectType + " size. " + th.getMessage());
            return -1L;
        }
    }

}
