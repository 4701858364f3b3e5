/*
 * Adapts the shared async tracker to a client whose request exposes getUrl, getMethod, getByteData
 * and getHeaders, and whose response exposes getStatusCode, getHeader, getHeaders and
 * getResponseBodyAsBytes, all reached through reflection. Each getter swallows its errors and
 * returns null, 0 or -1, which the base class treats as unknown. After the intercepted call
 * returns, quit turns the returned object into a CompletableFuture and registers it as the
 * callback object. A static helper adds the tracing id header to a request builder when
 * distributed tracing is enabled.
 */
package com.calvodex.apminsight.agent.trackers.httpclient.async;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class AsyncHttpClientTracker extends AbstractAsyncHttpClientTracker {
    public AsyncHttpClientTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        // Set after the super constructor, which has already read headers, parameters and size
        // from this same argument; args must hold at least one element here.
        this.httpUrl = getRequestUrl(args[0]);
        this.method = getHttpMethod(args[0]);
    }

    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
        // When the call returned nothing, there is no future to register.
        if (returnValue == null) {
            return;
        }
        try {
            // getDeclaredMethod looks only at the runtime class itself, so a toCompletableFuture
            // inherited from a superclass is not found and ends in the Throwable branch.
            Method m = returnValue.getClass().getDeclaredMethod("toCompletableFuture");
            CompletableFuture future = (CompletableFuture) m.invoke(returnValue);
            setCallbackObj(future);
        }
        catch (ClassCastException cce) {
            // Reached when toCompletableFuture returns something other than a CompletableFuture.
            JavaAgent.logger.warn("NettyAsyncHttp unexpected future reference. {}", cce.getMessage());
        }
        catch (Throwable th) {
            JavaAgent.logger.warn("NettyAsyncHttp unable to set callback obj. {}", th.getMessage());
        }
    }

    @Override
    public String getRequestUrl(Object requestObject) {
        try {
            Method method = requestObject.getClass().getMethod("getUrl");
            // If getUrl returns null, toString throws, and the catch turns that into a null
            // result.
            return method.invoke(requestObject).toString();
        }
        catch (Throwable e) {
        }
        return null;

    }

    @Override
    public String getHttpMethod(Object requestObject) {
        try {
            Method method = requestObject.getClass().getMethod("getMethod");
            return method.invoke(requestObject).toString();
        }
        catch (Throwable e) {
        }
        return null;
    }

    @Override
    public int getStatusCode(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("getStatusCode");
            // invoke boxes a primitive int, so this cast works for both int and Integer getters;
            // any failure gives 0, which keeps the status out of every output.
            return (Integer) m.invoke(respObj);
        }
        catch (Throwable e) {
        }
        return 0;
    }

    @Override
    public void setDTHeaderInRequest(Object requestObject) {
        setDTHeader(requestObject);
    }

    public String getDTHeaderFromResponse(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("getHeader", CharSequence.class);
            // Returns the tracing data header value, or null when the header is absent or the
            // lookup fails.
            return (String) m.invoke(respObj, "X-Site24x7-DT-Data");
        }
        catch (Throwable e) {
        }
        return null;
    }

    public static void setDTHeader(Object requestBuilderObj) {
        try {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            // No header is added unless a config exists and distributed tracing is on; a null
            // sequence space throws, and the error is only logged.
            if (seqSpace.getConfig() != null && seqSpace.getConfig().isDistributedTracingEnabled()) { // Distributed Tracing is enabled
                Method m = requestBuilderObj.getClass().getMethod("setHeader", CharSequence.class, String.class);
                m.invoke(requestBuilderObj, "X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());
                JavaAgent.logger.trace("Netty Async, DT Header successfully added");
            }
        }
        catch (Throwable th) {
            JavaAgent.logger.warn("Unable to set DT header to Netty Async, {}", th.getMessage());
        }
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
	 * Extracts headers from Netty AsyncHttpClient request or response objects and
	 * populates a Map<String, List<String>> directly.
	 * 
	 * @param headerObject The object containing headers (Request or Response).
	 * @param objectType   Descriptive label for logging ("request" or "response").
	 * @return A Map containing header names and their values as lists, or null if no headers are found.
	 */
	private Map<String, List<String>> extractHeaders(Object headerObject, String objectType, String excludePattern) {
		Map<String, List<String>> headers = new HashMap<>();
		try {
			Method m = headerObject.getClass().getMethod("getHeaders"); // Get headers object
			Object headersObj = m.invoke(headerObject);

			if (headersObj != null) {
				m = headersObj.getClass().getMethod("entrySet"); // Get entry set of headers
				Object entrySet = m.invoke(headersObj);

				// Iterate through the Entry<String, String> set
				for (Object entry : (Iterable<?>) entrySet) {
					Map.Entry<String, String> headerEntry = (Map.Entry<String, String>) entry;

					String key = headerEntry.getKey();
					String value = headerEntry.getValue();

					if (!key.matches(excludePattern)) {
						// Repeated names collect their values in iteration order, e.g. two Accept
						// entries give one key with a two-element list; an excluded name is
						// dropped with all its values.
						headers.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
					}
				}
			}
		} catch (Throwable th) {
			JavaAgent.logger.warn("[AsyncHttpClient] Unable to extract " + objectType + " headers. " + th.getMessage());
		}

		// Entries collected before a failure are still returned, and null instead of an empty map
		// keeps the key out of the extra data.
		return headers.isEmpty() ? null : headers; // Return null if no headers are found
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
				// Example: for ?a=1&a=2&b&c= the result is a -> [1, 2] and c -> [""]; b has no '='
				// and is skipped, and no value is URL-decoded.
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
		} catch (Throwable th) {
			JavaAgent.logger.warn("[AsyncHttpClient] Exception while extracting request parameters. " + th.getMessage());
		}

		return parameters.isEmpty() ? null : parameters; // Return null if no parameters are found
	}

	@Override
	public long getRequestSize(Object requestObject) {
		try {
			Method m = requestObject.getClass().getMethod("getByteData");
			Object byteData = m.invoke(requestObject);
			// A body held in another form than a byte array, or no body at all, reports -1 rather
			// than 0.
			if (!(byteData instanceof byte[])) {
				return -1;
			}
			return ((byte[]) byteData).length;
		} catch (Throwable th) {
			JavaAgent.logger.warn("[AsyncHttpClient] Exception while extracting request size. " + th.getMessage());
		}
		return -1;
	}

	@Override
	public long getResponseSize(Object responseObject) {
		try {
			Method m = responseObject.getClass().getMethod("getResponseBodyAsBytes");
			Object responseBodyBytes = m.invoke(responseObject);
			if (!(responseBodyBytes instanceof byte[])) {
				return -1;
			}
			return ((byte[]) responseBodyBytes).length;
		} catch (Throwable th) {
			JavaAgent.logger.warn("[AsyncHttpClient] Exception while extracting response size. " + th.getMessage());
		}
		return -1;
	}
}
