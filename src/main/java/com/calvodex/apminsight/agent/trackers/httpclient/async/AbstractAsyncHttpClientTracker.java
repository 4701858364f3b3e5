/*
 * Holds the shared lifecycle for asynchronous HTTP client calls. The constructor reads request
 * headers, query parameters and body size from the first intercepted argument. markCompleted later
 * reads the status, response headers, size and tracing header from the result, and quit replaces
 * the stored URL. Subclasses supply the reflective getters for one client library and set httpUrl
 * and method after this constructor returns. The stored fields then feed the sequence name, the
 * component and response-time metrics, and the extra-data map. A size of -1 or a status code of 0
 * means the value was not obtained, and such values are kept out of each of those outputs.
 */
package com.calvodex.apminsight.agent.trackers.httpclient.async;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.WebSequenceConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.httpclient.HttpClientTrackerUtil;
import com.calvodex.apminsight.agent.trackers.httpclient.IHttpClientTracker;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.json.simple.JSONValue;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An abstract base class for async based http clients.
 */
public abstract class AbstractAsyncHttpClientTracker extends CallerAsyncRootTracker implements IHttpClientTracker {

    /**
     * HTTP verb as the subclass reports it; it is upper-cased only when written into signatures.
     */
    protected String method;
    protected String httpUrl;
    /**
     * Raw JSON text of the tracing response header; a non-null value is also what makes isDTCall
     * true.
     */
    protected String dtData;

    /**
     * Filled on the first getServerAddress call and not recomputed after that.
     */
    protected String serverAddress;
    protected int statusCode = 0;
    
    protected Map<String, List<String>> requestHeaders; // Request headers as a map with list of values
    protected Map<String, List<String>> responseHeaders; // Response headers as a map with list of values
    protected Map<String, List<String>> requestParameters; // Request parameters as a map with list of values
    /**
     * -1 means unknown, while 0 is a real size and is recorded.
     */
    protected long requestSizeBytes = -1;
    protected long responseSizeBytes = -1;

    public AbstractAsyncHttpClientTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        isLeafTracker = true;
        // Extract request details during construction
        if (args != null && args.length > 0) {
            // This runs inside the constructor, before the subclass constructor assigns httpUrl
            // and method, so any getter called from here still sees those fields as null.
            extractRequestMetrics(args[0]);
        }
    }

    protected void extractRequestMetrics(Object requestObject) {
        try {
            WebSequenceConfig config = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getWebSeqConfig();
            // The configured regex gets the case-insensitive flag, and String.matches needs the
            // whole header name to match: with a pattern of cookie, Cookie is excluded but
            // Set-Cookie is kept.
            String excludePattern = "(?i)" + config.getExcludeHttpHeadersRegex();
            this.requestHeaders = getRequestHeaders(requestObject, excludePattern);
            this.requestParameters = getRequestParameters(requestObject);
            this.requestSizeBytes = getRequestSize(requestObject);
        } catch (Exception e) {
            // Fields set before the failing step keep their values; the rest stay at their
            // defaults (null maps, size -1).
            JavaAgent.logger.log(Level.WARN, "[AbstractAsyncHttpClientTracker] Error extracting request metrics: " + e.getMessage());
        }
    }

    protected void extractResponseMetrics(Object responseObject) {
        try {
            // The status is read first, so a later failure in header or size extraction still
            // leaves it for the error check in markCompleted.
            this.statusCode = getStatusCode(responseObject);
            WebSequenceConfig config = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getWebSeqConfig();
            String excludePattern = "(?i)" + config.getExcludeHttpHeadersRegex();
            this.responseHeaders = getResponseHeaders(responseObject, excludePattern);
            this.responseSizeBytes = getResponseSize(responseObject);
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "[AbstractAsyncHttpClientTracker] Error extracting response metrics: " + e.getMessage());
        }
    }

    protected String assignSequenceName() {
        if (httpUrl == null) {
            seqName = super.assignSequenceName();
        }
        else {
            // URI normalization logic
            try {
                URL url = new URL(httpUrl);

                unnormalizedSeqName = url.getProtocol() + "://" + url.getAuthority() + url.getPath();
                seqName = url.getProtocol() + "://" + url.getAuthority() + SequenceURINormalizer.normalizeURI(url.getPath());
            }
            catch (Exception e) {
                // A string that URL cannot parse, such as one with no scheme, is kept whole as the
                // name, query included.
                seqName = httpUrl;
                JavaAgent.logger.log(Level.WARN, "[AbstractAsyncHttpClientTracker] Unable to normalize url, retaining the original. Exception: " + e.getMessage());
            }
        }
        // Set on both branches so that generateMetric records response time for this tracker.
        hasMetric = true;
        return seqName;
    }

    public void markCompleted(Object returnObj) {
        super.markCompleted(returnObj);
        if (returnObj != null) {
            extractResponseMetrics(returnObj);
            dtData = getDTHeaderFromResponse(returnObj);
        }
        // A null result leaves statusCode at 0, so only a returned status of 400 or more, such as
        // 404 or 503, marks the transaction as erroneous; a 3xx does not.
        if (statusCode >= 400) {
            markAsErrorTxn();
        }
        JavaAgent.logger.debug("[DistributedTracing] Incoming response, url " + httpUrl + " DT-DATA:" + dtData);
    }

    protected void quit() {
        super.quit();
        if (httpUrl != null) {
            httpUrl = HttpClientTrackerUtil.obfuscateURL(httpUrl);
        }
    }

    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {

        // Only sizes and status go into the component record; headers, parameters, method and URL
        // travel through getMoreData instead.
        Map<String, Object> httpClientData = new LinkedHashMap<>();
        if (requestSizeBytes > -1) {
            httpClientData.put("hbytesin", requestSizeBytes);
        }
        if (responseSizeBytes > -1) {
            httpClientData.put("hbytes", responseSizeBytes);
        }

        if(statusCode>0){
            httpClientData.put("httpcode", statusCode);
        }

        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), getServerAddress(), HttpClientTrackerUtil.extractInstanceIdFromDtData(this.dtData), duration - childDuration, isErroneous() || isErrorTxn(),httpClientData);

        // metricData must be both a ComponentMetric and a ResponseTimeMetric, or these casts
        // throw. The component record gets self time (duration minus childDuration, e.g. 120 - 20
        // = 100) and also counts HTTP-status errors. Response time uses the full duration and is
        // split only on isErroneous.
        if (hasMetric) {
            if (isErroneous()) {
                ((ResponseTimeMetric) metricData).recordErroneousData(getDuration());
            }
            else {
                ((ResponseTimeMetric) metricData).recordData(getDuration());
            }
        }
        return hasMetric;
    }

    public Map<String, Object> getMoreData(Map<String, Object> moreData) {
        if (dtData != null) {
            // dtdata is stored as the parsed map, not as the raw JSON string.
            Map data = (Map) JSONValue.parse(dtData);
            moreData.put("dtdata", data);
        }
        Map<String, Object> httpClientData = buildHttpClientData();
        moreData.putAll(httpClientData);  // merge the built map into moreData
        return moreData;
    }

    public boolean isDTCall() {
        return dtData != null;
    }
    
    public Map<String, String> getDTdata() {
        if (dtData == null) {
            return null;
        }
        // The JSON is parsed again on every call; nothing is cached.
        return (Map) JSONValue.parse(dtData);
    }

    public String getServerAddress() {
        if (serverAddress == null) {
            // Derived from httpUrl as it stands at the first call, then cached.
            serverAddress = HttpClientTrackerUtil.extractServerAddress(httpUrl);
        }

        return serverAddress;
    }

    public String getTrackerSignature() {
        if (httpUrl == null) {
            return super.getTrackerSignature();
        }

        // Example: a GET that got status 200 gives the prefix, then "GET - 200 - " and the URL; a
        // failed call also gets " Error: " and the exception's simple class name.
        StringBuffer signature = new StringBuffer(getTrackerSignaturePrefix());

        if (method != null) {
            signature.append(method.toUpperCase());
            signature.append(" - ");
        }

        if(statusCode>0){
            signature.append(statusCode).append(" - ");
        }

        signature.append(httpUrl);
        if (isErroneous()) {
            signature.append(" Error: " + error.getClass().getSimpleName());
        }
        return signature.toString();
    }

    public String getNormalizedSignature() {
        if (httpUrl == null) {
            return super.getTrackerSignature();
        }

        // The status code and error suffix are left out, so calls with the same method and URL
        // share one signature whatever their outcome.
        StringBuffer signature = new StringBuffer(getTrackerSignaturePrefix());


        if (method != null) {
            signature.append(method.toUpperCase());
            signature.append(" - ");
        }

        signature.append(httpUrl);

        return signature.toString();
    }


    // Build the httpClientData map for this tracker
    private Map<String, Object> buildHttpClientData() {
        // LinkedHashMap keeps the insertion order below. Empty maps, unknown sizes, status 0 and
        // an empty method or URL are all left out.
        Map<String, Object> httpClientData = new LinkedHashMap<>();
        if (requestHeaders != null && !requestHeaders.isEmpty()) {
            httpClientData.put("req_header", requestHeaders);
        }
        if (responseHeaders != null && !responseHeaders.isEmpty()) {
            httpClientData.put("res_header", responseHeaders);
        }
        if (requestParameters != null && !requestParameters.isEmpty()) {
            httpClientData.put("http_input_params", requestParameters);
        }
        if (requestSizeBytes > -1) {
            httpClientData.put("hbytesin", requestSizeBytes);
        }
        if (responseSizeBytes > -1) {
            httpClientData.put("hbytes", responseSizeBytes);
        }
        // Add HTTP method
        if (method != null && !method.isEmpty()) {
            httpClientData.put("http_method_name", method);
        }
        if(statusCode>0){
            httpClientData.put("httpcode", statusCode);
        }
        if(httpUrl != null && !httpUrl.isEmpty()){
            httpClientData.put("exact_url", httpUrl);
        }
        return httpClientData;
    }
}
