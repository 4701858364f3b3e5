package com.calvodex.apminsight.agent.trackers.netty;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.WebSequenceConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.HTTPMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.apminsight.agent.trackers.http.HttpParamsObfuscator;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NettyServerTracker extends WebSeqRootTracker {
    private String queryString;
    /**
     * Stays 0 until setStatusCode is called. A value of 0 counts as success in generateMetric and
     * is left out of the contextual metrics.
     */
    private int httpCode;

    private Map<String, List<String>> httpHeaders, queryParams;
    
    public NettyServerTracker(PointcutProperties pointcut, Object requestObj) {
        // The superclass receives null for the instance and the arguments; all request data comes
        // from requestObj instead.
        super(pointcut, null, null);
        getHttpInfo(requestObj);
    }

    private void getHttpInfo(Object reqObj) {
        try {
            Method m;
            Class<?> clz = reqObj.getClass();
            try {
                // Tries getPath() first and falls back to uri(). If uri() is also missing, the
                // outer catch logs the failure, and the method, params and headers are never read.
                m = clz.getMethod("getPath");
                Object requestPathObj = m.invoke(reqObj);
                unnormalizedSeqName = requestPathObj.toString();
            } catch (Throwable th) {
                // fall back to uri() when getPath() is not available
                m = clz.getMethod("uri");
                unnormalizedSeqName = (String) m.invoke(reqObj);
            }
            m = clz.getMethod("method");
            httpMethod = m.invoke(reqObj).toString();
            WebSequenceConfig config = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getWebSeqConfig();
            // uri() carries the query string, which never belongs in the name.
            String[] reqParts = unnormalizedSeqName.split("\\?");
            unnormalizedSeqName = reqParts[0];
            if (config.isRecordSequenceTraceInputParams()) {
                if (reqParts.length > 1) {
                    queryString = HttpParamsObfuscator.obfuscate(reqParts[1]);
                }
                // Runs whenever input params are enabled, even without a query string, because it
                // reads the params from the request itself.
                recordHttpParams(reqObj);
            }
            if (config.isCaptureHttpHeadersEnabled()) {
                recordHeaders(reqObj, config.getExcludeHttpHeadersRegex());
            }
        } catch (Exception e) {
            JavaAgent.logger.warn("[NettyServer] Unable to get http info. " + e.getMessage());
        }
    }

    private void recordHttpParams(Object reqObj) {
        try {
            Method m;
            Class<?> clz = reqObj.getClass();

            m = clz.getMethod("getQueryParams");
            Object multivalueMap = m.invoke(reqObj);
            // getDeclaredMethod only finds entrySet when it is declared on the map's own class. An
            // inherited entrySet throws and is caught by the logging catch below.
            m = multivalueMap.getClass().getDeclaredMethod("entrySet");
            Set<Map.Entry<String, List<String>>> entries = (Set<Map.Entry<String, List<String>>>) m.invoke(multivalueMap);

            Map<String, List<String>> params = new HashMap<String, List<String>>();
            for(Map.Entry<String, List<String>> entry: entries) {
                String[] value = HttpParamsObfuscator.obfuscate(entry.getKey(), null);
                if(value == null) {
                    params.put(entry.getKey(), entry.getValue());
                } else {
                    params.put(entry.getKey(), Arrays.asList(value));
                }
            }
            // An empty result leaves queryParams null, so no "http_input_params" entry is emitted.
            if(params.size() > 0) {
                queryParams = params;
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("Unable to record netty http params. Exception: {}",th.getMessage());
        }
    }

    private void recordHeaders(Object reqObj, String ignoreHeadersRegex) {
        try {
            Method m;
            Class<?> clz = reqObj.getClass();

            m = clz.getMethod("getHeaders");
            Object headers = m.invoke(reqObj);
            Map<String, List<String>> entries = new HashMap<String, List<String>>();

            clz = headers.getClass();
            // keySet must be declared on the headers class itself. A header is skipped only when
            // its whole name matches the exclude regex, since String.matches tests the entire
            // string.
            m = clz.getDeclaredMethod("keySet");
            Set<String> keys = (Set<String>)m.invoke(headers);
            for(String key : keys) {
                if(!key.matches(ignoreHeadersRegex)) {
                    m = clz.getMethod("getValuesAsList", String.class);
                    List values = (List) m.invoke(headers, key);
                    entries.put(key, values);
                }
            }
            if(entries.size() > 0) {
                httpHeaders = entries;
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("Unable to record netty http headers. Exception: {}", th.getMessage());
        }
    }
    protected String assignSequenceName() {
        // An empty or missing path yields "unknown". Otherwise, for example, "/orders/42" is
        // passed through SequenceURINormalizer.
        seqName = StringUtils.isEmptyString(unnormalizedSeqName) ? "unknown" : SequenceURINormalizer.normalizeURI(unnormalizedSeqName);
        hasMetric = true;
        return seqName;
    }

    public void setStatusCode(int code) {
        this.httpCode = code;
    }

    @Override
    public int getHttpRespCode() {
        return httpCode;
    }

    // This class keeps its own httpHeaders, which hides the inherited field.
    @Override
    public Map<String, List<String>> getRequestHttpHeaders() {
        return httpHeaders;
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childTrackersDuration, MetricData metricData) {
        ((ComponentMetric)metricData).recordComponentData(pointcutProperties.getComponent(), duration-childTrackersDuration, isErroneous());
        if(httpCode >= 400) {
            ((HTTPMetric) metricData).recordHttpRespCode(httpCode);
        }
        if(httpCode < 400 && !isErroneous()) {
            ((ApdexMetric) metricData).recordData(getDuration(), seqHeader.getApplicationConfig().getWebSeqConfig().getApdexThreshold());
        } else {
            ((ApdexMetric) metricData).recordErroneousData(duration);
        }
        return true;
    }

    public Map<String, Object> getContextualMetrics() {
        // Insertion order fixes the key order of the output. Each entry appears only when its
        // value was captured.
        Map<String, Object> xtraMetrics = new LinkedHashMap<String, Object>(4, 1.0f);
        if(httpMethod != null) {
            xtraMetrics.put("http_method_name", httpMethod);
        }
        if(queryString != null) {
            xtraMetrics.put("http_query_str", queryString);
        }
        if(queryParams != null) {
            xtraMetrics.put("http_input_params", queryParams);
        }
        if(httpHeaders != null) {
            xtraMetrics.put("http_headers", httpHeaders);
        }
        if(httpCode != 0) {
            xtraMetrics.put("httpcode", httpCode);
        }
        return xtraMetrics;
    }
}
