/*
 * Tracks an outgoing gRPC client call as a leaf tracker. The constructor takes the first argument
 * as the callback object and the second as request metadata, adds a distributed-tracing header to
 * that metadata and looks up the GrpcClientCall registered in HandHoldingSpace for the intercepted
 * object. The DT data read from response metadata is stored on that call record. It is later used
 * for the instance id in metrics and for the dtdata entry in extra data. setStatus marks the
 * tracker failed or completed and records the status code name.
 */
package com.calvodex.apminsight.agent.trackers.grpc;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.HandHoldingSpace;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.httpclient.HttpClientTrackerUtil;
import com.calvodex.apminsight.agent.trackers.httpclient.IHttpClientTracker;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.org.json.simple.JSONValue;

import java.util.Map;

public class GrpcClientCallTracker extends CallerAsyncRootTracker implements IHttpClientTracker {


    private GrpcClientCall clientCall;

    public GrpcClientCallTracker(PointcutProperties pointcut, Object thizObj, Object[] args) {
        // The tracker keeps no intercepted object or args of its own; the call details come from
        // the looked-up GrpcClientCall.
        super(pointcut, null, null);
        this.isLeafTracker = true;
        setCallbackObj(args[0]);
        setDTHeaderInRequest(args[1]);

        // May be null when nothing was registered. Most methods check for null; in
        // getDTHeaderFromResponse and setStatus a null record ends in the catch block and is only
        // logged at debug.
        clientCall = (GrpcClientCall) HandHoldingSpace.SPACE.get().getObjectWithID(thizObj);


    }


    @Override
    public void setDTHeaderInRequest(Object metadata) {
        try {
            // The header is added only when distributed tracing is enabled in the current
            // sequence's config; any failure is swallowed.
            if (SequenceSpace.SEQUENCE_BOOK.get().getConfig().isDistributedTracingEnabled()) {
                GrpcMetadataHandler.putHeader(metadata, "X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());
            }
        }catch (Throwable th){
            JavaAgent.logger.debug("Unable to set DT Header for grpc client call. Exception:"+th.getLocalizedMessage());
        }
    }

    @Override
    public String getDTHeaderFromResponse(Object metadata) {
        try {
            String dtData = GrpcMetadataHandler.getHeader(metadata, "X-Site24x7-DT-Data");
            clientCall.setDtData(dtData);
            return dtData;
        }catch (Throwable th){
            JavaAgent.logger.debug("Unable to get DT Header for grpc client call. Exception:"+th.getLocalizedMessage());
        }
        return null;
    }

    public void setStatus(Object status){
        try{
            // A non-null cause marks the tracker failed, otherwise completed. This happens before
            // the code is read, so a failure reading the code leaves the outcome already recorded.
            Throwable th = (Throwable) status.getClass().getMethod("getCause").invoke(status);
            if(th != null){
                markFailed(th);
            }
            else{
                markCompleted(null);
            }

            String code = ((Enum) status.getClass().getMethod("getCode").invoke(status)).name();
            clientCall.setStatus(code);

        }catch (Throwable th){
            JavaAgent.logger.debug("Unable to get status of grpc client call. Exception: ",th.getLocalizedMessage());
        }
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        // Records own time as duration minus child time, e.g. 120 - 20 = 100. With a call record,
        // the standardized target and the instance id from the DT data are included.
        if(clientCall != null)
            ((ComponentMetric)metricData).recordComponentData(pointcutProperties.getComponent(), InetAddressUtil.standardizeServerAddress(clientCall.getTarget()), HttpClientTrackerUtil.extractInstanceIdFromDtData(clientCall.getDtData()), duration - childDuration, isErroneous());
        else
            ((ComponentMetric)metricData).recordComponentData(pointcutProperties.getComponent(), duration - childDuration, isErroneous());
        return true;
    }

    @Override
    public String getTrackerSignature() {
        return clientCall == null ? pointcutProperties.getSignature(): clientCall.toString();
    }

    @Override
    public Map<String, Object> getMoreData(Map<String, Object> moreData) {
        if(clientCall != null && clientCall.getDtData() != null) {
            // The DT data string is parsed as JSON and stored as a map under dtdata.
            Map data = (Map) JSONValue.parse(clientCall.getDtData());
            moreData.put("dtdata", data);
        }
        return moreData;
    }

    @Override
    public String getRequestUrl(Object requestObject) {
        return clientCall == null ? null : clientCall.getEndpoint();
    }

    @Override
    public String getHttpMethod(Object requestObject) {
        return clientCall == null ? null : clientCall.getRequestType();
    }

    @Override
    public int getStatusCode(Object respObj) {
        // No status code is reported; it is always -1.
        return -1;
    }

    @Override
    public boolean isDTCall() {
        return clientCall != null && clientCall.isDTCall();
    }
}
