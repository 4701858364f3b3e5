/*
 * Declares what every HTTP client tracker provides beyond an external tracker. It reads the URL,
 * method and status code from a library's own request and response objects, adds and reads
 * distributed-tracing headers, and collects headers, query parameters and body sizes from those
 * same objects.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.trackers.external.IExternalTracker;

import java.util.List;
import java.util.Map;

/**
 * Provides the interface for http tracking.
 */
public interface IHttpClientTracker extends IExternalTracker {
    public String getRequestUrl(Object requestObject);

    public String getHttpMethod(Object requestObject);

    public int getStatusCode(Object respObj);

    public void setDTHeaderInRequest(Object requestObject);

    public String getDTHeaderFromResponse(Object respObj);

    public Map<String, String> getDTdata();

    public boolean isDTCall();

    Map<String, List<String>> getRequestHeaders(Object requestObject, String excludePattern);

    Map<String, List<String>> getResponseHeaders(Object responseObject, String excludePattern);

    Map<String, List<String>> getRequestParameters(Object requestObject);

    long getRequestSize(Object requestObject);

    long getResponseSize(Object responseObject);

}
