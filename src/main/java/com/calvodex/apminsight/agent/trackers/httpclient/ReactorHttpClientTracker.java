/*
 * Tracks a Reactor HTTP client call as a leaf. It reads the request URI and method by reflection
 * when built, then uses them for a component metric keyed by server address and for a "METHOD -
 * url" signature.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;

import java.lang.reflect.Method;

public class ReactorHttpClientTracker extends DefaultTracker {

    private String url;

    private String method;

    public ReactorHttpClientTracker(PointcutProperties interceptPointMetaData,
                                              Object thiz, Object[] args) {
        super(interceptPointMetaData, thiz, args);
        isLeafTracker = true;
        extractInfo(thiz);
    }

    /**
     * Calls configuration() on the client, then uri() and method() on its result. url is set
     * before method is read, so method is never set without url. Any failure is logged and leaves
     * the remaining fields unset.
     */
    private void extractInfo(Object thiz) {
        try {
            Method m = thiz.getClass().getMethod("configuration");
            m.setAccessible(true);
            Object config = m.invoke(thiz);
            m = config.getClass().getMethod("uri");
            m.setAccessible(true);
            url = m.invoke(config).toString();
            m = config.getClass().getMethod("method");
            m.setAccessible(true);
            this.method = m.invoke(config).toString();
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ReactorHttpClient] Unable to extract client details. Exception: "+th.getMessage());
        }
    }


    /**
     * Records exclusive time: a duration of 120 with 20 spent in children records 100. It always
     * returns true.
     */
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), HttpClientTrackerUtil.extractServerAddress(url), duration - childDuration, isErroneous());
        return true;
    }

    public String getTrackerSignature() {
        // With no URL extracted, the inherited signature is used.
        if (url == null) {
            return super.getTrackerSignature();
        }
        StringBuffer signature = new StringBuffer();
        if (method != null) {
            signature.append(method.toUpperCase());
            signature.append(" - ");
        }
        signature.append(url);
        if (isErroneous()) {
            signature.append(" Error: " + error.getClass().getSimpleName());
        }
        return signature.toString();
    }
}
