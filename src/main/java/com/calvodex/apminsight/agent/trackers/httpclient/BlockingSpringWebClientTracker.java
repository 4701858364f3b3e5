/*
 * Tracks a blocking call made through Spring's WebClient. The URL and HTTP method are read from
 * private fields of the request-spec object passed to the constructor. Status, headers and sizes
 * are read from whatever entity or response object the caller supplies. This tracker writes no
 * tracing headers, reads no tracing data, and its quit only delegates. Reflective failures become
 * null, 0 or -1.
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

public class BlockingSpringWebClientTracker extends AbstractHttpClientTracker {

    public BlockingSpringWebClientTracker(PointcutProperties pointcutProperties, Object thisObj, Object[] args,Object requestBodyUriSpecObj) {
        super(pointcutProperties, thisObj, args);
        // Without a spec object, the URL and method stay as the superclass left them.
        if(requestBodyUriSpecObj != null) {
            httpUrl = getRequestUrl(requestBodyUriSpecObj);
            method = getHttpMethod(requestBodyUriSpecObj);
        }
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);

    }

    @Override
    public int getStatusCode(Object obj) {
        // Dispatches on the simple class name. A ResponseEntity gives getStatusCodeValue, and any
        // class whose name contains "ClientResponse" gives rawStatusCode. Every other type, and
        // any failure, gives 0.
        Class<?> clazz = obj.getClass();
        try {
            if (clazz.getSimpleName().equals("ResponseEntity")) {
                return (int) clazz.getMethod("getStatusCodeValue").invoke(obj);
            } else if (clazz.getSimpleName().contains("ClientResponse")) {
                Method rawStatusCodeMethod = clazz.getMethod("rawStatusCode");
                rawStatusCodeMethod.setAccessible(true);
                return (int) rawStatusCodeMethod.invoke(obj);
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String getRequestUrl(Object obj) {
        try {
            // getDeclaredField finds only fields declared on the object's own class, so the
            // concrete class must declare "uri" itself. A null field value throws on the next step
            // and is caught.
            Field uriField = obj.getClass().getDeclaredField("uri");
            uriField.setAccessible(true);
            Object uriObj = uriField.get(obj);

            // The result is the URI's text, or null after a logged failure.
            return (String) uriObj.getClass().getMethod("toString").invoke(uriObj);
        } catch (Exception e) {
            JavaAgent.logger.warn("[BlockingSpringWebClientTracker] Exception occurred fetching request url. " + e.getMessage());
        }
        return null;
    }

    @Override
    public String getHttpMethod(Object obj) {
        try {
            // Reads the "httpMethod" field the same way; its name() supplies the verb text, such
            // as "GET".
            Field httpMethodField = obj.getClass().getDeclaredField("httpMethod");
            httpMethodField.setAccessible(true);
            Object httpMethodObj = httpMethodField.get(obj);

            return (String) httpMethodObj.getClass().getMethod("name").invoke(httpMethodObj);
        } catch (Exception e) {
            JavaAgent.logger.warn("[BlockingSpringWebClientTracker] Exception occurred fetching request method. " + e.getMessage());
        }
        return null;
    }

    @Override
    public void setDTHeaderInRequest(Object requestBodyUriSpecObj) {
    }

    @Override
    public String getDTHeaderFromResponse(Object responseObj) {
        // Returns null, so this tracker reports no tracing data from the response.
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
     * getHeaders() must return a Map of header names to value lists. A null result, or a map left
     * empty after filtering, gives null.
     */
    private Map<String, List<String>> extractHeaders (Object httpEntity, String excludePattern, String type) {
        try {
            Method m = httpEntity.getClass().getMethod("getHeaders");
            Object headersObj = m.invoke(httpEntity);
            if (headersObj == null) {
                return null;
            }
            Map<String, List<String>> httpHeaders = (Map<String, List<String>>) headersObj;
            Map<String, List<String>> filteredHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : httpHeaders.entrySet()) {
                String headerName = entry.getKey();

                // A null excludePattern keeps every header. Otherwise a name that matches the
                // whole pattern is skipped.
                if (excludePattern != null && headerName.matches(excludePattern)) {
                    continue;
                }

                // Values are copied into fresh lists, so the returned map shares no list with the
                // entity's headers.
                filteredHeaders.put(headerName, new ArrayList<>(entry.getValue()));
            }

            return filteredHeaders.isEmpty() ? null : filteredHeaders;

        } catch (Exception e) {
            JavaAgent.logger.warn("[BlockingSpringWebClientTracker] Unable to extract " + type + " headers. Exception: " + e.getMessage());
        }
        return null;
    }

    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        Map<String, List<String>> parameters = new HashMap<>();
        try {
            // getRequestUrl reads the "uri" field of requestObject, so parameters appear only when
            // that object declares it. Parsing splits on '&' and on the first '=', and drops pairs
            // without '='.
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
            JavaAgent.logger.warn("[BlockingSpringWebClientTracker] Unable to extract request parameters. Exception: " + e.getMessage());
        }
        return parameters.isEmpty() ? null : parameters;
    }

    @Override
    public long getRequestSize(Object requestObject) {
        return extractSize(requestObject, "request");
    }

    @Override
    public long getResponseSize(Object responseObject) {
        return extractSize(responseObject, "response");
    }

    /**
     * Returns the getContentLength() value of the entity's headers unchanged. The result is -1
     * when the headers are null or reflection fails.
     */
    private long extractSize(Object httpEntity, String type) {
        try {
            Method m = httpEntity.getClass().getMethod("getHeaders");
            Object headersObj = m.invoke(httpEntity);

            if (headersObj == null) {
                return -1;
            }

            m = headersObj.getClass().getMethod("getContentLength");
            return (long) m.invoke(headersObj);

        } catch (Exception e) {
            JavaAgent.logger.warn("[BlockingSpringWebClientTracker] Unable to extract " + type + " size. Exception: " + e.getMessage());
            return -1;
        }
    }

}
