package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.org.apache.logging.log4j.Level;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Class providing the methods to track HttpURLConnection requests
 * <p>
 * Errors while reading connection metadata are only logged.
 */
public class HttpURLConnectionTracker extends AbstractHttpClientTracker {
    private HttpURLConnection conn = null;
    private boolean isActualCall = false;

    /**
     * Intiates the tracking
     *
     * @param pointcut - methodSignature
     * @param thisObj  - HttpURLConnection Object
     * @param args     - Arguments for HttpURLConnection method
     */
    public HttpURLConnectionTracker(PointcutProperties pointcut, Object thisObj, Object[] args) {
        super(pointcut, thisObj, args);
        // The cast must run before getRequestUrl and getHttpMethod, because both read the conn
        // field and ignore their argument. If the cast fails, httpUrl and method are left unset.
        try {
            conn = (HttpURLConnection) thisObj;
            httpUrl = getRequestUrl(thisObj);
            method = getHttpMethod(thisObj);
        } catch (Throwable th) {
            JavaAgent.logger.warn("Unable to extract url connection metadata. Exception: " + th.getMessage());
        }

    }

    @Override
    public String getRequestUrl(Object requestObject) {
        // Only valid before quit() clears conn. After that this throws NullPointerException.
        return conn.getURL().toExternalForm();
    }

    @Override
    public String getHttpMethod(Object requestObject) {
        return conn.getRequestMethod();
    }

    @Override
    public void quit(int opcode, Object returnval) {
        super.quit(opcode, returnval);
    }

    @Override
    protected void quit() {
        super.quit();
        // Drops the connection reference so the finished tracker does not keep it alive.
        conn = null;
    }

    /**
     * Marks this tracker as tracking the actual call and switches it to
     * http client specific pointcut properties.
     */
    public void markAsActualCall() {
        // This flag decides whether generateMetric and getTrackerSignature use the parent's http
        // client handling or the plain component handling.
        this.isActualCall = true;
        // Switch to http client specific pointcut properties
        this.pointcutProperties = new HttpClientPointcutProperties(pointcutProperties.getInterceptedClassName(), pointcutProperties.getInterceptedMethodName());
    }

    /**
     * Returns the status code recorded for this connection
     *
     * @param respObj
     * @return
     */
    @Override
    public int getStatusCode(Object respObj) {
        // The argument is ignored. The value returned is the status code already stored on the
        // tracker.
        return statusCode;
    }

    /**
     * Adds X-Site24x7-Id and traceparent headers in request to support Distributed Tracing
     *
     * @param requestObject
     */
    @Override
    public void setDTHeaderInRequest(Object requestObject) {
        try {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            // No headers are added when the sequence has no trackers or distributed tracing is
            // turned off.
            if (seqSpace.currentTrackersCount() == 0 || !seqSpace.getConfig().isDistributedTracingEnabled()) {
                return;
            }
            conn.setRequestProperty("X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());
            // Follows the W3C traceparent layout: version "00", trace id, this tracker's span id,
            // and flags "01".
            String id = "00" + "-" + seqSpace.getRootTracker().getTraceID() + "-" + this.spanID + "-01";
            // HttpURLConnection rejects request properties once connected, so this must run before
            // the request is sent. Such a failure is caught and logged at DEBUG.
            conn.setRequestProperty("traceparent", id);
            JavaAgent.logger.trace("[DistributedTracing] Outgoing request id added to header " + httpUrl);
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.DEBUG, "[HttpUrlConnection] Error including distributed tracing id in request header. Exception: " + th.getMessage());
        }
    }

    /**
     * Reads the "X-Site24x7-DT-Data" header from the response
     *
     * @param respObj
     * @return
     */
    @Override
    public String getDTHeaderFromResponse(Object respObj) {
        // Reads conn, so it must run before quit(). A header that is absent gives null.
        dtData = getHeader(conn, "X-Site24x7-DT-Data");
        JavaAgent.logger.trace("[DistributedTracing] Incoming response, url " + httpUrl + " DT-DATA:" + dtData);
        return dtData;
    }

    private String getHeader(URLConnection connectionObj, String headerName) {
        return connectionObj.getHeaderField(headerName);
    }

    /**
     * Generates tracker execution details metric for overall external data along with http network
     *
     * @param seqHeader
     * @param childDuration Child Durations
     * @param metricData    Metric Data Object
     * @return
     */
    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        if (this.isActualCall) {
            return super.generateMetric(seqHeader, childDuration, metricData);
        }

        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), (this.duration - childDuration), this.isErroneous());
        return true;
    }

    /**
     * Provides details about the tracker execution.
     */
    @Override
    public String getTrackerSignature() {
        if (!this.isActualCall) {
            StringBuilder sb = new StringBuilder("HttpURLConnection");
            sb.append('.');
            sb.append(pointcutProperties.getInterceptedMethodName());
            if (this.statusCode > 0) {
                sb.append(' ');
                sb.append('-');
                sb.append(' ');
                sb.append(this.statusCode);
            }
            if (this.httpUrl != null) {
                sb.append(' ');
                sb.append('-');
                sb.append(' ');
                sb.append(this.httpUrl);
            }

            if (this.isErroneous()) {
                sb.append(" Error: " + this.error.getClass().getSimpleName());
            }
            return sb.toString();
        }
        return super.getTrackerSignature();
    }

    @Override
    public Map<String, List<String>> getRequestHeaders(Object requestObject, String excludePattern) {
        // null means request headers are not captured for this client. The size methods below use
        // -1 for unknown.
        return null;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders(Object responseObject, String excludePattern) {
        return null;
    }

    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        return null;
    }

    @Override
    public long getRequestSize(Object requestObject) {
        return -1;
    }

    @Override
    public long getResponseSize(Object responseObject) {
        return -1;
    }
}
