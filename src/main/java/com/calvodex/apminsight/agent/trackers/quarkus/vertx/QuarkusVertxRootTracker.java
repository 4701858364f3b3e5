/*
 * Tracks an HTTP request served through Vert.x under Quarkus as the root of a web sequence,
 * reading request and response data by reflection through the VertxRequest and VertxResponse
 * wrappers. The constructor captures the URI path, method, bytes read and headers, and hands the
 * response wrapper to setDTResponseHeader. At quit it reads the final status and bytes written.
 * generateMetric and getContextualMetrics then report those values, and a status of 400 or above
 * counts as an erroneous Apdex sample.
 */
package com.calvodex.apminsight.agent.trackers.quarkus.vertx;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.HTTPMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.util.Map;

public class QuarkusVertxRootTracker extends WebSeqRootTracker{

    /**
     * Zero means no status was captured, so getContextualMetrics leaves out the httpcode entry.
     */
    private int statusCode = 0;
    /**
     * A value of -1 means not read; it stays -1 if the reflective read throws, and
     * getContextualMetrics then omits the entry.
     */
    private long bytesIn = -1;
    private long bytesOut = -1;
    private VertxResponse response;

    public QuarkusVertxRootTracker(PointcutProperties pointcutProperties, Object request, Object response) {
        // Null thiz and args go to the superclass because the request data is read through the
        // wrappers instead.
        super(pointcutProperties, null, null);
        this.httpReq = new VertxRequest(request);
        this.response = new VertxResponse(response);
        getRequestInfo();
        // The response wrapper must exist before this call, which is why it is assigned first.
        setDTResponseHeader(this.response);
    }

    private void getRequestInfo() {
        try {
            unnormalizedSeqName = httpReq.getRequestURI();
            // Keeps only the part before the first '?', so "/orders/7?x=1" becomes "/orders/7".
            // Any throw in these reads skips the remaining ones, leaving their fields at defaults.
            unnormalizedSeqName = unnormalizedSeqName.split("\\?")[0];
            httpMethod = httpReq.getMethod();
            bytesIn = httpReq.getContentLength();
            recordHttpHeaders();
        } catch (Throwable th) {
            JavaAgent.logger.warn("Unable to get request info. Exception: " + th.getMessage());
        }
    }

    @Override
    protected String assignSequenceName() {
        // An empty URI gives the name "unknown", and any other URI is normalized.
        seqName = StringUtils.isEmptyString(unnormalizedSeqName) ? "unknown" : SequenceURINormalizer.normalizeURI(unnormalizedSeqName);
        hasMetric = true;
        return seqName;
    }

    @Override
    protected void quit() {
        // Status and bytes written are read here rather than in the constructor, so they reflect
        // the response at the end of the tracked call.
        super.quit();
        try {
            statusCode = response.getResponseStatus();
            bytesOut = response.getBytesWritten();
        } catch (Throwable th) {
            JavaAgent.logger.warn("Unable to get response info. Exception: " + th.getMessage());
        }
    }

    /**
     * Component time is self time, the duration minus the time of child trackers, while Apdex uses
     * the full duration.
     */
    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childTrackersDuration, MetricData metricData) {
        ((ComponentMetric)metricData).recordComponentData(this.pointcutProperties.getComponent(), duration - childTrackersDuration, isErroneous());
        // For example, 404 is recorded as a response code and as an erroneous Apdex sample, while
        // 302 is scored against the configured threshold.
        if (statusCode >= 400) {
            ((HTTPMetric)metricData).recordHttpRespCode(statusCode);
            ((ApdexMetric)metricData).recordErroneousData(getDuration());
        } else {
            ((ApdexMetric)metricData).recordData(getDuration(), seqHeader.getApplicationConfig().getWebSeqConfig().getApdexThreshold());
        }
        // Bytes are recorded only when capture is enabled, and either value may still be -1 if it
        // was never read.
        if(seqHeader.getApplicationConfig().getWebSeqConfig().isCaptureHttpBytesEnabled()) {
            ((HTTPMetric)metricData).recordBytesInOut(bytesIn, bytesOut);
        }
        return true;
    }

    @Override
    public int getHttpRespCode() {
        return statusCode;
    }

    @Override
    public Map<String, Object> getContextualMetrics() {
        Map data = super.getContextualMetrics();
        if (statusCode != 0) {
            data.put("httpcode", statusCode);
        }
        if(bytesIn != -1) {
            data.put("hbytesin", bytesIn);
        }
        if(bytesOut != -1) {
            data.put("hbytes", bytesOut);
        }
        return data;
    }

}
