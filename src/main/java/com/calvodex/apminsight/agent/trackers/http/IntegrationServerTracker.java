/*
 * Builds a web-transaction root tracker from a server state object, reading request and response
 * details by reflection because the state type is only known at runtime. The constructor reads the
 * URL, HTTP method and, when input-parameter recording is enabled, the query string. quit() later
 * reads the response code and drops the state object. generateMetric and getContextualMetrics then
 * report timing, Apdex and HTTP details from those fields. Any reflective failure is logged, and
 * the affected fields keep their defaults.
 */
package com.calvodex.apminsight.agent.trackers.http;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.HTTPMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class IntegrationServerTracker extends WebSeqRootTracker{
    private String queryString;
    private int httpCode;
    private Object httpStateObj;
    public IntegrationServerTracker(PointcutProperties pointcutProperties, Object gState) {
        super(pointcutProperties, gState, null);
        // getHttpInfo runs while the gState parameter is in scope, because httpStateObj is only
        // assigned on the next line.
        getHttpInfo(gState);
        httpStateObj = gState;
    }
    private void getHttpInfo(Object gState){
        try{
            Class<?> clz  = gState.getClass();
            Method m = clz.getMethod("getHttpRequestUrl");
            unnormalizedSeqName = (String)m.invoke(gState);
            // An empty request URL is treated as the root path so that the transaction still gets
            // a usable name.
            unnormalizedSeqName = unnormalizedSeqName.equals("") ? "/" : unnormalizedSeqName;
            m = clz.getMethod("getRequestTypeAsString");
            httpMethod = (String)m.invoke(gState);
            // The query string is fetched only when the context's web sequence config asks for
            // input parameters, so it stays null otherwise and is left out of the contextual
            // metrics.
            if(ContextInfoManager.getInstance().getContextInfoOrDefault(getContextPath()).getConfig().getWebSeqConfig().isRecordSequenceTraceInputParams()){
                m = clz.getMethod("getHttpRequestUrlQuery");
                queryString = (String)m.invoke(gState);
            }
        }catch(Exception e){
            JavaAgent.logger.warn("[IServer] Unable to get http info. "+e.getMessage());
        }
    }

    @Override
    protected String assignSequenceName(){
        // An empty raw URL gives the name "unknown"; otherwise the normalizer groups similar URLs
        // under one sequence name.
        seqName = StringUtils.isEmptyString(unnormalizedSeqName) ? "unknown" : SequenceURINormalizer.normalizeURI(unnormalizedSeqName);
        hasMetric = true;
        return seqName;
    }

    @Override
    protected void quit() {
        super.quit();
        // The null check together with the reset below means the response code is read at most
        // once, and the state object is not held after the tracker ends.
        if (httpStateObj != null) {
            try {
                Method m = httpStateObj.getClass().getMethod("getResponseCode");
                // If the lookup fails, httpCode stays 0, which getContextualMetrics treats as "no
                // code".
                httpCode = StringUtils.getAsInteger(m.invoke(httpStateObj));
            } catch (Exception e) {
                JavaAgent.logger.debug("[IServer] Unable to fetch http code, Exception: " + e.getMessage());
            }
            httpStateObj = null;
        }
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader,int childTrackersDuration,MetricData metricData){
        ((ComponentMetric)metricData).recordComponentData(pointcutProperties.getComponent(),duration-childTrackersDuration, isErroneous());
        // Codes of 400 and above count the request as an Apdex error and record the code. Anything
        // lower, including 0 when the code was never read, is scored against the configured Apdex
        // threshold.
        if(httpCode >= 400){
            ((HTTPMetric)metricData).recordHttpRespCode(httpCode);
            ((ApdexMetric)metricData).recordErroneousData(getDuration());
        } else {
            ((ApdexMetric) metricData).recordData(getDuration(), seqHeader.getApplicationConfig().getWebSeqConfig().getApdexThreshold());
        }
        return true;
    }

    @Override
    public int getHttpRespCode() {
        return httpCode;
    }

    @Override
    public Map<String, Object> getContextualMetrics() {
        // The capacity of 4 with load factor 1 fits the three possible entries without resizing,
        // and LinkedHashMap keeps them in insertion order.
        Map<String, Object> xtraMetrics = new LinkedHashMap<>(4, 1f);
        if(httpMethod != null){
            xtraMetrics.put("http_method_name", httpMethod);
        }
        if(queryString != null){
            xtraMetrics.put("http_query_str", queryString);
        }
        if (httpCode != 0) {
            xtraMetrics.put("httpcode", httpCode);
        }
        return xtraMetrics;
    }

}
