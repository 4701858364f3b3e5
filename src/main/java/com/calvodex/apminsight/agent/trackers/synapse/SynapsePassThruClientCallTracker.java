/*
 * Tracks an outbound client call made through the Synapse pass-through transport as an
 * asynchronous root. The constructor takes the endpoint address from the second argument and the
 * callback object from the first. setStatus reads the HTTP status from a connection object by
 * reflection. Metrics are recorded against the server address extracted from the endpoint, and the
 * signature shows the status and endpoint when they are known.
 */
package com.calvodex.apminsight.agent.trackers.synapse;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.httpclient.HttpClientTrackerUtil;

import java.lang.reflect.Method;

public class SynapsePassThruClientCallTracker extends CallerAsyncRootTracker {

    private String endpoint;
    private int status;

    public SynapsePassThruClientCallTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);

        try{
            Method method = args[1].getClass().getMethod("getAddress");
            endpoint = (String) method.invoke(args[1]);
            // Runs only if getAddress succeeded, so a failure there also leaves no callback object
            // set.
            setCallbackObj(args[0]);
        }
        catch(Throwable th){
            JavaAgent.logger.warn("Unable to get synapse endpointref address, Exception: "+th.getMessage());
        }
    }

    /**
     * Walks getHttpResponse, getStatusLine and getStatusCode in order; if any step fails, status
     * stays at its previous value, which is 0 if it was never set.
     */
    public void setStatus(Object conn) {
        try{
            Method method = conn.getClass().getMethod("getHttpResponse");
            method.setAccessible(true);
            Object response = method.invoke(conn);
            method = response.getClass().getMethod("getStatusLine");
            Object statusline = method.invoke(response);
            method = statusline.getClass().getMethod("getStatusCode");
            status = (int)method.invoke(statusline);
        }
        catch(Throwable th){
            JavaAgent.logger.warn("[SynapseClient] Unable to get status code of client call. Exception:"+th.getMessage());
        }
    }

    /**
     * Records the whole duration, not the duration minus child time, under the server address
     * derived from the endpoint.
     */
    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        ((ComponentMetric)metricData).recordComponentData(pointcutProperties.getComponent(), HttpClientTrackerUtil.extractServerAddress(endpoint), duration, isErroneous());
        return true;
    }

    @Override
    public String getTrackerSignature() {

        // Without an endpoint, the inherited signature is used unchanged.
        if(endpoint == null) {
            return super.getTrackerSignature();
        }

        StringBuilder sb = new StringBuilder(getTrackerSignaturePrefix());

        if(status != 0){
            sb.append("- ").append(status);
        }

        if(endpoint != null) {
            sb.append(" - ").append(endpoint);
        }

        return sb.toString();
    }
}
