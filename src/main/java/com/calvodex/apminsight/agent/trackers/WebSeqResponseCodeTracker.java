/*
 * Records the response status code, bytes written and request content length for a web root
 * sequence, on top of the request handling in WebSeqRootTracker. The constructor reads the request
 * size. For trackers other than MicronautNettyTracker it also takes the response from args[1]; a
 * MicronautNettyTracker receives it through setHttpResponseObj instead. quit() reads the status
 * and byte count from the response and then drops the reference. generateMetric then feeds
 * component, HTTP status and Apdex metrics, and getContextualMetrics reports whichever values were
 * captured.
 */
package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.HTTPMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.http.ServerHttpResponse;
import com.calvodex.apminsight.agent.trackers.http.ServletHttpResponse;
import com.calvodex.apminsight.agent.trackers.micronaut.MicronautHttpResponse;
import com.calvodex.apminsight.agent.trackers.micronaut.MicronautNettyTracker;

import java.util.Map;

public class WebSeqResponseCodeTracker extends WebSeqRootTracker {
    private int httpRespCode=0;
    /**
     * -1 marks a value that was never captured, as 0 does for httpRespCode; getContextualMetrics
     * checks these markers to leave unset keys out.
     */
    private long httpBytesWritten = -1, httpRequestSize = -1;
    private Object httpResponseObj;

    public WebSeqResponseCodeTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args){
        super(pointcutProperties,thiz,args);
        try {
            if(httpReq != null) {
                httpRequestSize = httpReq.getContentLength();
            }
        } catch (Exception e) {
            JavaAgent.logger.warn("Error occurred while fetching request size. Exception: " + e.getMessage());
        }
        if (!(this instanceof MicronautNettyTracker)) {
            // The response sits at args[1] and the request at args[0], matching how
            // WebSeqRootTracker wraps them.
            httpResponseObj = args[1];
        }
    }
        
    @Override
    protected void quit(){
        super.quit();
        if (this instanceof MicronautNettyTracker) { //If not micronaut netty, httpResponseObj was already set in the constructor
            MicronautNettyTracker tracker = (MicronautNettyTracker) this;
            // A Micronaut tracker whose tracking is not complete returns here before
            // httpResponseObj is cleared, so the response stays held and the status and bytes stay
            // unset.
            if (!tracker.isTrackingComplete()) {
                return;
            }
        }
        try{
            ServerHttpResponse httpResponse;
            if (this instanceof MicronautNettyTracker) {
                httpResponse = new MicronautHttpResponse(httpResponseObj);
            } else {
                httpResponse = new ServletHttpResponse(httpResponseObj);
            }
            httpRespCode = httpResponse.getResponseStatus();
            // An exception leaving the request is answered by the container with 500 after this
            // point, so the status read here would still be the unset 200.
            if (error != null && httpRespCode < 400) {
                httpRespCode = 500;
            }
            httpBytesWritten = httpResponse.getBytesWritten();
        }catch (Exception e){
            JavaAgent.logger.warn("Encountered error while handling response status. Exception: "+e.getMessage());
        }
        // Cleared even when reading the response threw, so a completed quit never keeps the
        // response alive.
        httpResponseObj = null;
    }

    @Override
    public boolean generateMetric(SequenceHeader sequenceHeader, int exclDuration, MetricData metricData) {
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(),this.duration - exclDuration, isErroneous());
        // Only the tracker that named the sequence records the request (hasMetric), so a request
        // dispatched again inside it (a forward, a servlet around the dispatcher) counts once.
        if (!hasMetric) {
            // Component data above is still recorded for trackers without hasMetric; only the
            // request-level metrics are skipped.
            return true;
        }
        // Example: a 404 records the code and an erroneous Apdex sample. A 302, or a status left
        // at 0 because reading failed, goes to recordData with the configured Apdex threshold.
        if(httpRespCode >= 400 ){
            ((HTTPMetric)metricData).recordHttpRespCode(httpRespCode);
            ((ApdexMetric) metricData).recordErroneousData(this.getDuration());
        } else {
            ((ApdexMetric) metricData).recordData(this.getDuration(), sequenceHeader.getApplicationConfig().getWebSeqConfig().getApdexThreshold());
        }
        if(sequenceHeader.getApplicationConfig().getWebSeqConfig().isCaptureHttpBytesEnabled()) {
            ((HTTPMetric) metricData).recordBytesInOut(httpRequestSize, httpBytesWritten);
        }
        return true;
    }

    public int getHttpRespCode(){
        return httpRespCode;
    }

    @Override
    public boolean isErroneous(){
        // Only a child that is not an external tracker can make this root erroneous; with no child
        // it is never erroneous.
        return child!=null ? !child.isExternalTracker() && child.isErroneous() : false;
    }

    @Override
    /**
     * Propagates the Throwable of the child tracker, unless the child is an external tracker.
     */
    public Throwable getErrorCause(){
        return child!=null ? !child.isExternalTracker() ?  child.getErrorCause() : null : null;
    }

    @Override
    public Map<String, Object> getContextualMetrics() {
        Map<String, Object> contextMetric = super.getContextualMetrics();
        // 0 means the status was never read, for example when quit returned early or the response
        // read threw.
        if (httpRespCode != 0) {
            contextMetric.put("httpcode", httpRespCode);
        }
        if(httpBytesWritten != -1){
            contextMetric.put("hbytes", httpBytesWritten);
        }
        if(httpRequestSize != -1){
            contextMetric.put("hbytesin", httpRequestSize);
        }
        return contextMetric;
    }

    @Override
    public String getTrackerSignature() {
        return pointcutProperties.getSignature();
    }

    public void setHttpResponseObj(Object httpResponseObj) {
        // Needed by MicronautNettyTracker before quit, since its constructor leaves
        // httpResponseObj unset.
        this.httpResponseObj = httpResponseObj;
    }
}
