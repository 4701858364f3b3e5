/*
 * Tracks an HTTP exchange by reading, through reflection, the request's private url, method and
 * headers fields and the response's headers field. The request itself is set as the callback
 * object. Headers may be stored as a Map or as a wrapper that yields one through asHttpHeaders,
 * and both header extraction and size lookup go through that helper. Request and response sizes
 * come from the content length reported by the headers, not from body bytes. The status code is
 * parsed from the text form of statusCode(). Failures are logged and become null, 0 or -1, the
 * base class's unknown values, and no tracing header is added to the request.
 */
package com.calvodex.apminsight.agent.trackers.httpclient.async;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpringReactiveExchangeFunctionTracker extends AbstractAsyncHttpClientTracker {
	
    public SpringReactiveExchangeFunctionTracker(HttpClientPointcutProperties pointcutProperties,Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        this.httpUrl = getRequestUrl(args[0]);
        this.method = getHttpMethod(args[0]);
        // Here the request object is the callback object, not a returned future.
        setCallbackObj(args[0]);
    }

    @Override
    public String getRequestUrl(Object requestObject) {
        try {
            // getDeclaredField searches only the runtime class, not its superclasses, and
            // setAccessible opens the private field.
            Field f = requestObject.getClass().getDeclaredField("url");
            f.setAccessible(true);
            return f.get(requestObject).toString();
        }
        catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "SpringReactiveWebClient Request - Unable to get URL. "+th.getMessage());
        }
        // When this is called from the super constructor, httpUrl is still null, so a failed
        // lookup gives null there; later calls fall back to the stored URL.
        return this.httpUrl;
    }

    @Override
    public String getHttpMethod(Object requestObject) {
        try {
            Field f = requestObject.getClass().getDeclaredField("method");
            f.setAccessible(true);
            return f.get(requestObject).toString();
        }
        catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN,"SpringReactiveWebClient Request - Unable to get httpMethod for  "+this.httpUrl+":"+th.getMessage());
        }
        // Same fallback as for the URL: null during construction, the stored method afterwards.
        return this.method;
    }

    @Override
    public int getStatusCode(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("statusCode");
            m.setAccessible(true);
            // Example: a status whose text is "404 NOT_FOUND" gives 404, and a bare "200" gives
            // 200; a non-numeric first token throws NumberFormatException and the result is 0.
            return Integer.parseInt(m.invoke(respObj).toString().split(" ")[0]);
        }
        catch(Exception e) {
            JavaAgent.logger.warn("[ReactiveWebClient] Unable to get status code "+e.getMessage());
        }
        return 0;
    }

    @Override
    public String getDTHeaderFromResponse(Object respObj) {
        try {
            Field f = respObj.getClass().getDeclaredField("headers");
            f.setAccessible(true);
            Object headersObj = f.get(respObj);
            // header(String) is called on the raw field value here, without the asHttpHeaders step
            // used for extraction.
            Method m = headersObj.getClass().getMethod("header",String.class);
            m.setAccessible(true);
            List<String>  dtHeaderValues = (List<String>) (m.invoke(headersObj, "X-Site24x7-DT-Data"));
            // Header absent: nothing to read
            if(dtHeaderValues == null || dtHeaderValues.isEmpty() || StringUtils.isEmptyString(dtHeaderValues.get(0))){
                return null;
            }
            // Only the first value is used when the header repeats, and an empty first value
            // counts as absent.
            return dtHeaderValues.get(0);
        }
        catch (Throwable th) {
            JavaAgent.logger.warn("[ReactiveWebClient] Exception while getting dtdata from response object. "+th.getMessage());
        }
        return null;

    }

    /**
     * Left empty, so this tracker writes no tracing header into the request.
     */
    @Override
    public void setDTHeaderInRequest(Object requestObject) {
    }
    
    @Override
	public Map<String, List<String>> getRequestHeaders(Object requestObject, String excludePattern) {
        return extractHeaders(requestObject, "request", excludePattern);
	}

	@Override
	public Map<String, List<String>> getResponseHeaders(Object responseObject, String excludePattern) {
		return extractHeaders(responseObject, "response", excludePattern);
	}

    /**
     * Extracts headers from the specified object (request or response) and maps them into a Map<String, List<String>>.
     *
     * @param headerObject The object containing the headers (e.g., request or response).
     * @param objectType A string indicating the type of object for logging purposes.
     * @return A map of header names to their corresponding values.
     */
    private Map<String, List<String>> extractHeaders(Object headerObject, String objectType, String excludePattern) {
        Map<String, List<String>> headers = new HashMap<>();
        try {
            Field f = headerObject.getClass().getDeclaredField("headers");
            f.setAccessible(true);
            // The field holds either a Map or a wrapper; asHttpHeaders turns both into the map
            // form.
            Object headersObj = asHttpHeaders(f.get(headerObject));
            
            if (headersObj != null) {
                Method m = headersObj.getClass().getMethod("entrySet");
                Object entrySet = m.invoke(headersObj);

                // Iterate through the Entry<String, List<Object>> set
                Set<Map.Entry<String, List<Object>>> entries = (Set<Map.Entry<String, List<Object>>>) entrySet;
                for (Map.Entry<String, List<Object>> entry : entries) {
                    String key = entry.getKey();
                    List<Object> value = entry.getValue();
                    // Lists that are null are skipped. Other values are turned into strings one by
                    // one, so a null element throws, and the names gathered so far are still
                    // returned.
                    if (value != null) {
                        // Convert List<Object> to List<String> by calling toString() on each element
                        List<String> values = new ArrayList<>();
                        for (Object v : value) {
                            values.add(v.toString());
                        }
                        if (!key.matches(excludePattern)) {
                            // put, not append, because each name already carries its full list of
                            // values.
                            headers.put(key, values);
                        }
                    }
                }
            }
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "SpringReactiveWebClient - Unable to extract " + objectType + " headers. " + e.getMessage());
        }
        // null for no headers keeps the key out of the extra data.
        return headers.isEmpty() ? null : headers;
    }

	@Override
	public Map<String, List<String>> getRequestParameters(Object requestObject) {
		Map<String, List<String>> parameters = new HashMap<>();
		try {
			// Get the URL
			String url = getRequestUrl(requestObject);

			if (url != null && url.contains("?")) {
				// Extract query string from the URL
				String query = url.substring(url.indexOf('?') + 1);
				// The URL comes from getRequestUrl, so during construction this reads the url
				// field directly. Pairs without '=' are skipped, repeated keys accumulate their
				// values, and nothing is URL-decoded.
				String[] pairs = query.split("&");

				for (String pair : pairs) {
					String[] keyValue = pair.split("=", 2); // Split at most into 2 parts: key and value
					if (keyValue.length == 2) {
						String key = keyValue[0];
						String value = keyValue[1];
						parameters.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
					}
				}
			}
		} catch (Exception e) {
			JavaAgent.logger.log(Level.WARN, "SpringReactiveWebClient - Unable to extract request parameters. " + e.getMessage());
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

    /**
     * Extracts the content length from the given headers object if present.
     *
     * @param contentObject The object that contains "headers" field and getContentLength method.
     * @param objectType A label for logging ("request" or "response").
     * @return The content length in bytes, or -1 if unavailable.
     */
    private long extractContentSize(Object contentObject, String objectType) {
        try {
            Field f = contentObject.getClass().getDeclaredField("headers");
            f.setAccessible(true);
            Object headersObj = asHttpHeaders(f.get(contentObject));

            // A null headers field counts as an unknown size.
            if (headersObj == null) return -1;

            Method m = headersObj.getClass().getMethod("getContentLength");
            Object length = m.invoke(headersObj);

            // Any Number is accepted and widened to long; a negative length such as -1 passes
            // through, and the base class's > -1 checks then leave it out.
            if (!(length instanceof Number)) return -1;

            return ((Number) length).longValue();
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "SpringReactiveWebClient - Unable to extract " + objectType + " size. " + e.getMessage());
        }
        return -1;
    }

    /**
     * A request keeps its HttpHeaders map in "headers"; a client response keeps the accessor read
     * through header(String) in getDTHeaderFromResponse, whose asHttpHeaders() gives that map.
     */
    private Object asHttpHeaders(Object headersObj) throws Exception {
        if (headersObj == null || headersObj instanceof Map) {
            return headersObj;
        }
        // Any other type must have a public no-argument asHttpHeaders; if it does not, the
        // exception reaches the caller's catch, which logs it and returns null or -1.
        Method m = headersObj.getClass().getMethod("asHttpHeaders");
        m.setAccessible(true);
        return m.invoke(headersObj);
    }
}
