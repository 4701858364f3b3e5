/*
 * Base tracker for sequences rooted at an incoming HTTP request. The constructor acts only when it
 * is the first tracker in the thread's sequence book. It then wraps the request: Micronaut from
 * args[1], servlet from args[0], none for IntegrationServerTracker. It also resolves the context
 * path and reads headers. For non-Micronaut trackers it may add a distributed-tracing response
 * header. assignSequenceName builds the name from the URL path, optionally prefixed by host and
 * method, and sets hasMetric. quit captures parameters and the remote IP, then drops the request.
 * getContextualMetrics exposes what was collected.
 */
package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.api.CustomTracker;
import com.calvodex.apminsight.agent.config.AppNameDetector;
import com.calvodex.apminsight.agent.config.WebSequenceConfig;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.sequence.SequenceType;
import com.calvodex.apminsight.agent.trackers.http.HttpParamsObfuscator;
import com.calvodex.apminsight.agent.trackers.http.IntegrationServerTracker;
import com.calvodex.apminsight.agent.trackers.http.ServerHttpRequest;
import com.calvodex.apminsight.agent.trackers.http.ServerHttpResponse;
import com.calvodex.apminsight.agent.trackers.http.ServletHttpRequest;
import com.calvodex.apminsight.agent.trackers.http.ServletHttpResponse;
import com.calvodex.apminsight.agent.trackers.micronaut.MicronautHttpRequest;
import com.calvodex.apminsight.agent.trackers.micronaut.MicronautNettyTracker;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.json.simple.JSONObject;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class WebSeqRootTracker extends AbstractRootTracker{

    protected ServerHttpRequest httpReq;
    protected String httpMethod=null, httpContext =null;
    protected HttpParams httpParams = null;
    protected Map<String, List<String>> httpHeaders;
    protected String rumTraceId;
    protected String syntheticKey;
    private boolean dtHeaderPresent = false;

    public WebSeqRootTracker(PointcutProperties pointcutProperties,Object thiz, Object[] args){
        super(pointcutProperties,thiz,args);
        try {
            // A tracker created while others are already on the thread's sequence book keeps
            // httpReq null, so assignSequenceName names it "unknown" and does not set hasMetric.
            if (SequenceSpace.SEQUENCE_BOOK.get().currentTrackersCount() == 0 && args != null && args.length > 0) {
                if (this instanceof MicronautNettyTracker) {
                    httpReq = new MicronautHttpRequest(args[1]);
                } else if (this instanceof IntegrationServerTracker) {
                    // IntegrationServerTracker leaves httpReq null here and skips context and
                    // header capture.
                    return;
                } else {
                    httpReq = new ServletHttpRequest(args[0]);
                }
                // The context path must be set before the header and distributed-tracing steps,
                // because both look up ContextInfo by httpContext.
                this.httpContext = getContextPath();
                recordHttpHeaders();
                if (!(this instanceof MicronautNettyTracker)) {
                    setDTResponseHeader(new ServletHttpResponse(args[1]));
                }
            }
        } catch (Throwable th) {
            // Throwable is caught so a failing request wrapper still yields a tracker, possibly
            // with httpReq set but headers unread.
            JavaAgent.logger.warn("Couldn't able to create HttpReq object."+th.getMessage());
        }
    }

    public SequenceType getSequenceType() {
        return SequenceType.WEB_HTTP;
    }

    public void setDTResponseHeader(ServerHttpResponse response){
        try {
            ContextInfo contextInfo = ContextInfoManager.getInstance().getContextInfoIfPresent(httpContext);
            // The header is added only for an active context with distributed tracing enabled, and
            // only when the incoming id header equals the agent's configured distributed-tracing
            // id. It carries a JSON object with the start time, the namespaced sequence name and
            // the instance id.
            if (contextInfo != null && contextInfo.isActive() && contextInfo.getConfig().isDistributedTracingEnabled()) {
                String dtDataId = httpReq.getHeader("X-Site24x7-Id");
                if (dtDataId != null && JavaAgent.getInstance().agentConfig.getDistributedTracingId().equals(dtDataId)) {
                    Map<String, Object> dtData = new HashMap<>();
                    dtData.put("s_time", this.startTime);
                    dtData.put("t_name", getSequenceNameSpace());
                    dtData.put("instance_id", contextInfo.getInstanceID());
                    response.addHeader("X-Site24x7-DT-Data", JSONObject.toJSONString(dtData));
                    JavaAgent.logger.debug("[DistributedTracing] Adding response header, url " + this.getSequenceName() + " DT-DATA:" + dtData + " isSuccessfull: " + (response.containsHeader("X-Site24x7-DT-Data")));
                    dtHeaderPresent = true;
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "Unable to validate distributed tracing id. Exception: ", th);
        }
    }

    protected void quit(){
        super.quit();
        // Parameters are read at quit, after the request has run. Requests whose intercepted class
        // name contains "/jersey/" are skipped, and capture also needs the sequence config flag.
        if(this.httpReq!=null && !pointcutProperties.getInterceptedClassName().contains("/jersey/") && SequenceSpace.SEQUENCE_BOOK.get().getConfig().getWebSeqConfig().isRecordSequenceTraceInputParams()) {            //Do not record params for jersey server.
            this.httpParams = new HttpParams(this.httpReq);
        }
        if( this.httpReq != null) {
            String reqSrcIp = null;
            try {
                reqSrcIp = httpReq.getRemoteIP();
            } catch (Exception e) {
                JavaAgent.logger.error("Unable to fetch request source IP for " + this.seqName, e);
            }
            if (reqSrcIp != null){
                CustomTracker.addParameter("Remote IP", reqSrcIp);
            }
        }
        // After this, assignSequenceName would return "unknown" and getContextPath falls back to
        // the cached value.
        this.httpReq = null;
    }

    public String getSequenceNameSpace(){
        return getSequenceType().getSequenceNamespacePrefix() + getSequenceName();
    }

    /**
     * Naming controls for Websequence names
     * @return the assigned sequence name
     */
    protected String assignSequenceName(){
        WebSequenceConfig webSequenceConfig ;
        if(this.httpReq==null) {
            this.seqName = "unknown";
            return this.seqName;
        }

        // getContextPath returns the cached value if the constructor already set one, so the
        // config lookup uses the same context.
        this.httpContext = getContextPath();
        webSequenceConfig = ContextInfoManager.getInstance().getContextInfoOrDefault(this.httpContext).getConfig().getWebSeqConfig();

        try{
            URL url=new URL(this.httpReq.getRequestURL());
            // Application name and server port are learned from request URLs only until the agent
            // is verified; the port is taken only while it is still -1.
            if(!JavaAgent.getInstance().getAgentConfig().agentVerified) {
                try {
                    if (JavaAgent.getInstance().getAgentConfig().isAutoAppNameDetectionEnabled() && StringUtils.isEmptyString(JavaAgent.getInstance().getAgentConfig().getApplicationName()))
                        AppNameDetector.setAppNamefromReqURL(url.getHost());
                } catch (Exception e) {
                    JavaAgent.logger.warn("Unable to get host from request url.");
                }
                try {
                    int thisPort = url.getPort();
                    if (JavaAgent.getInstance().getAgentConfig().getAgentServerPort() == -1)
                        JavaAgent.getInstance().getAgentConfig().setAgentServerPort(thisPort);
                } catch (Exception e) {
                    JavaAgent.logger.warn("Unable to get port from request url.");
                }
            }
            this.unnormalizedSeqName=url.getPath();
            this.seqName = SequenceURINormalizer.normalizeURI(this.unnormalizedSeqName);

            if (webSequenceConfig.canSeqNamingUseRequestURL()) {
                String hostPart = url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort());
                this.unnormalizedSeqName = hostPart + this.unnormalizedSeqName;
                this.seqName = hostPart + this.seqName;
            }
        } catch (Exception e) {
            JavaAgent.logger.warn("could not able to get requestURL. Exception: " + e.getMessage());
            // On a bad URL the name becomes "unknown", yet the method prefix below can still
            // apply, giving e.g. "GET - unknown", and hasMetric is still set.
            this.seqName = "unknown";
        }

        try {
            this.httpMethod = this.httpReq.getMethod();
            if (webSequenceConfig.seqNamingUseMethodName()) {
                this.unnormalizedSeqName = this.httpMethod + " - " + this.unnormalizedSeqName;
                this.seqName = this.httpMethod + " - " + this.seqName;
            }
        } catch (Exception e) {
            //ignoring
        }
        this.hasMetric = true;
        return this.seqName;
    }

    public String getContextPath(){
        try {
            // Precedence is: the cached value first; then the request's context path if context
            // monitoring is enabled and a request exists; otherwise "". A failure also yields "".
            this.httpContext = this.httpContext != null ? this.httpContext : this.httpReq != null && (JavaAgent.getInstance().agentConfig.isContextMonitoringEnabled()) ? this.httpReq.getContextPath() : "";
        } catch (Exception e) {
            JavaAgent.logger.warn("Error getting context path for transaction. Exception: "+e.getMessage());
            this.httpContext = "";
        }
        return this.httpContext;
    }

    @Override
    public boolean generateMetric(SequenceHeader sequenceHeader, int exclDuration, MetricData metricData){
        // The default path records an erroneous Apdex sample when isErroneous, otherwise a sample
        // judged against the configured threshold. The return value tells the caller whether
        // anything was recorded.
        if(this.hasMetric){
            if (this.isErroneous()) {
                ((ApdexMetric) metricData).recordErroneousData(this.getDuration());
            } else {
                ((ApdexMetric) metricData).recordData(this.getDuration(), sequenceHeader.getApplicationConfig().getWebSeqConfig().getApdexThreshold());
            }
        }
        return hasMetric;
    }

    protected void recordHttpHeaders(){
        recordRUMSpecificHeaders();
        recordSyntheticMonitoringHeader();
        recordOpenTelemetryDTHeader();
        // RUM, synthetic and traceparent headers are read even when general header capture is
        // disabled.
        WebSequenceConfig config= ContextInfoManager.getInstance().getContextInfoOrDefault(httpContext).getConfig().getWebSeqConfig();
        if(!config.isCaptureHttpHeadersEnabled()) {
            return;
        }
        try{
            // "(?i)" makes the exclusion regex case-insensitive. String.matches requires the whole
            // header name to match.
            String excludePattern = "(?i)"+config.getExcludeHttpHeadersRegex();
            List<String> headersPresent = httpReq.getHeaderNames();
            for(String header : headersPresent) {
                if(!header.matches(excludePattern)) {
                    if (httpHeaders == null) {
                        httpHeaders = new HashMap<String, List<String>>();
                    }
                    // Only the value returned by getHeader is kept, wrapped as a one-element list.
                    // The map is created lazily, so it stays null when no header is kept and the
                    // key is omitted.
                    httpHeaders.put(header, Collections.singletonList(httpReq.getHeader(header)));
                }
            }
        } catch(Exception e){
            JavaAgent.logger.log(Level.WARN,"Couldn't extract HTTP request headers. ",e.getMessage());
        }
    }
    private void recordOpenTelemetryDTHeader(){
        try {
            // A W3C traceparent header has the form version-traceid-parentid-flags, so parts 1 and
            // 2 give the trace and parent span ids. A missing header throws and is ignored,
            // leaving both fields unchanged.
            String[] ids = httpReq.getHeader("traceparent").split("-");
            traceid = ids[1];
            parentSpanId = ids[2];
        } catch (Exception e) {
            //ignoring
        }
    }
    private void recordSyntheticMonitoringHeader() {
        try {
            syntheticKey = httpReq.getHeader("Site24x7SyntheticKey");
            if (syntheticKey != null) {
                // A request carrying a synthetic key is always kept, regardless of sampling.
                SequenceSpace.SEQUENCE_BOOK.get().setBypassSampling(true);
                CustomTracker.addParameter("Site24x7SyntheticKey", syntheticKey);
                JavaAgent.logger.trace("Received Synthetic key '{}' for txn '{}'", syntheticKey, this.getSequenceName());
            }
        } catch (Exception e) {
            //ignoring
        }
    }

    private void recordRUMSpecificHeaders() {
        try {
            String appkey = httpReq.getHeader("X-SITE24X7-RUM-APPKEY");
            ContextInfo contextInfo = ContextInfoManager.getInstance().getContextInfoIfPresent(httpContext);
            // The app key is registered only on an existing, active context;
            // getContextInfoIfPresent is used so no context is created for it.
            if (appkey != null && contextInfo!=null && contextInfo.isActive()) {
                contextInfo.addRumAppKey(appkey);
                JavaAgent.logger.trace("Received RUM appKey '{}' for txn '{}' for context '{}'", appkey, this.getSequenceName(), contextInfo.getContextName());
            }
        } catch (Exception e) {
            //ignoring
        }
        try {
            this.rumTraceId = httpReq.getHeader("X-SITE24X7-RUM-TRACEID");
            if (rumTraceId != null) {
                JavaAgent.logger.trace("Received RUM traceId '{}' for txn '{}'", rumTraceId, this.getSequenceName());
            }
        } catch (Exception e) {
            //ignoring
        }
    }

    public Map<String,Object> getContextualMetrics(){
        // Insertion order is kept for output. http_method_name is always put, even when the method
        // was never read and is null.
        Map<String, Object> xtraMetrics= new LinkedHashMap<>(4,1.0f);
        xtraMetrics.put("http_method_name", this.httpMethod);
        if(this.httpParams!=null) {
            xtraMetrics.put("http_query_str", this.httpParams.queryString);
            xtraMetrics.put("http_input_params", this.httpParams.paramMap);
        }
        if(this.httpHeaders!=null){
            xtraMetrics.put("http_headers",this.httpHeaders);
        }
        if (this.rumTraceId != null) {
            xtraMetrics.put("trace_id",this.rumTraceId);
        }
        if(this.syntheticKey!=null){
            xtraMetrics.put("Site24x7SyntheticKey",syntheticKey);
        }
        return xtraMetrics;
    }

    protected static class HttpParams{
        private String queryString;
        private Map<String,List<String>> paramMap;
        public HttpParams(ServerHttpRequest httpReq){
            captureHttpParams(httpReq);
        }

        private void captureHttpParams(ServerHttpRequest httpReq) {
            try{
                // The encoding is set before any parameter is read, since the servlet API applies
                // it only to parameters parsed afterwards. A failure here is logged and capture
                // continues.
                httpReq.setCharacterEncoding(JavaAgent.getInstance().getAgentConfig().getCharsetEncoding());
            } catch (Exception ex){
                JavaAgent.logger.log(Level.WARN, "Unable to set '{}' as CharacterEncoding for sequence {}. Exception: "+ex.getCause());
            }
            try {
                queryString = HttpParamsObfuscator.obfuscate(httpReq.getQueryString());
                Map<String, String[]> pMap =  httpReq.getParameterMap();
                if (pMap!=null && !pMap.isEmpty()) {
                    paramMap = new LinkedHashMap<String, List<String>>(pMap.size());
                    for(Map.Entry<String, String[]> entry : pMap.entrySet()) {
                        paramMap.put(entry.getKey(), Arrays.asList(HttpParamsObfuscator.obfuscate(entry.getKey(), entry.getValue())));
                    }
                }
            } catch (Exception e) {
                JavaAgent.logger.warn("Unable to get HttpParam metrics."+e.getLocalizedMessage());
            }
        }
    }

    public String getSyntheticKey() {
        return syntheticKey;
    }

    public boolean isDTHeaderPresent() {
        return dtHeaderPresent;
    }

    /**
     * The response status; 0 when this root keeps none. Roots that read the status override it.
     */
    public int getHttpRespCode() {
        return 0;
    }

    public Map<String, List<String>> getRequestHttpHeaders() {
        return httpHeaders;
    }

}
