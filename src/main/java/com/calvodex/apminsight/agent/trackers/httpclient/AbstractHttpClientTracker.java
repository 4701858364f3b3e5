/*
 * Base tracker for outgoing HTTP client calls, run as a leaf background tracker. Subclasses fill
 * method, httpUrl, statusCode and dtData. assignSequenceName turns the URL into a sequence name.
 * quit() strips the query string from httpUrl, so metrics and signatures built afterwards use the
 * trimmed URL. dtData carries JSON from a distributed-trace partner, used for the instance id and
 * the "dtdata" entry.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.background.BackgroundSeqRootTracker;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.json.simple.JSONValue;

import java.net.URL;
import java.util.Map;

public abstract class AbstractHttpClientTracker extends BackgroundSeqRootTracker implements IHttpClientTracker {

    protected String method;
    protected String httpUrl;
    /**
     * JSON text whose presence alone marks the call as distributed-trace (see isDTCall).
     */
    protected String dtData;
    /**
     * 0 means no status code is known, and the signature then omits it.
     */
    protected int statusCode = 0;

    public AbstractHttpClientTracker(PointcutProperties pointcutProperties, Object thisObj, Object[] args) {
        super(pointcutProperties, thisObj, args);
        // Marked as a leaf so no child trackers are expected under an outgoing call.
        isLeafTracker = true;
    }

    @Override
    protected String assignSequenceName() {
        if (httpUrl == null) {
            seqName = super.assignSequenceName();
        } else {
            try {
                URL url = new URL(httpUrl);
                // The raw name keeps protocol, authority (host and port) and path but drops the
                // query and fragment. The normalized name applies SequenceURINormalizer to the
                // path only, so host and port stay exact.
                unnormalizedSeqName = new StringBuilder().append(url.getProtocol()).append("://").append(url.getAuthority()).append(url.getPath()).toString();
                seqName = new StringBuilder().append(url.getProtocol()).append("://").append(url.getAuthority()).append(SequenceURINormalizer.normalizeURI(url.getPath())).toString();
            } catch (Exception e) {
                // A URL that cannot be parsed is used verbatim as the sequence name instead of
                // failing the tracker.
                seqName = httpUrl;
                JavaAgent.logger.log(Level.WARN,"[AbstractHttpClientTracker] Unable to normalize url, retaining the original. Exception: " + e.getMessage());
            }
        }
        hasMetric = true;
        return seqName;
    }

    @Override
    protected void quit() {
        super.quit();
        if (httpUrl != null) {
            // Runs after super.quit(), so every later use of httpUrl sees the URL without its
            // query string.
            httpUrl = HttpClientTrackerUtil.obfuscateURL(httpUrl);
        }
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        super.generateMetric(seqHeader, childDuration, metricData);
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), HttpClientTrackerUtil.extractServerAddress(httpUrl), HttpClientTrackerUtil.extractInstanceIdFromDtData(dtData), duration - childDuration, isErroneous());
        return true;
    }

    @Override
    public Map<String, Object> getMoreData(Map<String, Object> moreData) {
        if (dtData != null) {
            // The stored JSON text is parsed here so it is nested as a structured object rather
            // than as a string.
            Map data = (Map) JSONValue.parse(dtData);
            moreData.put("dtdata", data);
        }
        return moreData;
    }

    @Override
    public boolean isDTCall() {
        return dtData != null;
    }

    @Override
    public String getTrackerSignature() {
        if (httpUrl == null) {
            return super.getTrackerSignature();
        }
        // Produces "METHOD - status - url", with " Error: ExceptionName" appended on failure; for
        // example, "GET - 404 - " followed by the URL. A missing method or a zero status drops
        // that part.
        StringBuffer signature = new StringBuffer();
        if (method != null) {
            signature.append(method.toUpperCase());
            signature.append(" - ");
        }
        if (statusCode > 0) {
            signature.append(statusCode);
            signature.append(" - ");
        }
        signature.append(httpUrl);
        if (isErroneous()) {
            signature.append(" Error: " + error.getClass().getSimpleName());
        }
        return signature.toString();
    }

    @Override
    public String getNormalizedSignature(){
        if(httpUrl == null){
            return super.getTrackerSignature();
        }
        // Leaves out status and error so that calls to the same method and URL share one signature
        // whatever their outcome.
        StringBuffer signature = new StringBuffer();
        if (method != null) {
            signature.append(method.toUpperCase());
            signature.append(" - ");
        }
        signature.append(httpUrl);
        return signature.toString();
    }
}
