package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.sequence.SequenceFilterByName;
import com.calvodex.apminsight.agent.sequence.SequenceFilterByUrl;
import com.calvodex.apminsight.agent.trackers.http.HttpParamsObfuscator;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.Map;

public class WebSequenceConfig extends AbstractSequenceConfig {

    /**
     * Stored as configured; getApdexThreshold multiplies it by 1000.
     */
    private float apdexT = APDEX_THRESHOLD_DV;
    private boolean traceInputParamsRecord = TRANSACTION_TRACE_INPUT_PARAMS_RECORD_DV;
    private boolean seqNamingUseRequestURL = false;
    private boolean seqNamingUseMethodName = false;
    /**
     * Pipe-separated status codes to ignore; init resets it to "404" whenever http.errors.ignore
     * is missing.
     */
    private String excludeHttpErrorsRegex = "404";
    private String trackHttpErrorsRegex = "";
    private boolean captureHttpBytes = true;
    private boolean captureHttpHeaders = false;
    /**
     * Pipe-separated header names left out when headers are captured; init replaces this only with
     * a non-empty value.
     */
    private String excludeHttpHeadersRegex = "Accept|Cookie|Cache-Control|Connection|Host|Accept-Encoding";

    public WebSequenceConfig(Map<String, Object> agentConfig) {
        // The superclass is built first so that the inherited fields and logger exist before init
        // assigns and logs through them.
        super(agentConfig);
        init(agentConfig);
    }

    @Override
    public void init(Map<String, Object> agentConfig){
        logger.info("WebSequenceConfig initializing.");
        Object value = null;
        value = agentConfig.get("webtransaction.tracking.enabled");
        if(value != null){
            isTrackingEnabled = Boolean.parseBoolean(value.toString());
        }
        value = agentConfig.get("apdex.threshold");
        if(value != null){
            try {
                apdexT = Float.parseFloat(value.toString());
            }
            catch (Exception e){
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "apdex.threshold", apdexT);
            }
        }
        value = agentConfig.get("transaction.trace.enabled");
        if(value != null){
            isTraceEnabled = Boolean.parseBoolean(value.toString());
        }
        value = agentConfig.get("webtransaction.trace.input.params.record");
        if(value != null){
            traceInputParamsRecord = Boolean.parseBoolean(value.toString());
        }
        value = agentConfig.get("transaction.trace.threshold");
        if(value != null){
            try{
                traceThreshold = Float.parseFloat(value.toString());
            }
            catch(Exception e){
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "transaction.trace.threshold", traceThreshold);
            }
        }
        value = agentConfig.get("transaction.tracking.request.interval");
        if(value != null){
            try {
                // Short.parseShort accepts only -32768 to 32767, so "40000" throws
                // NumberFormatException, and the earlier interval is kept.
                samplingFactor = Short.parseShort(value.toString());
            }
            catch (NumberFormatException e){
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "transaction.tracking.request.interval", samplingFactor);
            }
        }
        value = agentConfig.get("transaction.skip.listening");
        if(value != null) {
            // These values go to class-level initializers, not to fields of this object.
            SequenceFilterByUrl.SequenceFilterByUrlExtension.initialize(value.toString());
        }
        value = agentConfig.get("transaction.skip.patterns");
        if(value != null){
            SequenceFilterByName.initialize(value.toString());
        }
        value = agentConfig.get("transaction.trace.duplicate");
        if(value != null){
            traceDuplicate = Boolean.parseBoolean(value.toString());
        }
        value = agentConfig.get("webtransaction.tracker.drop.threshold");
        if(value != null){
            try {
                // Only NumberFormatException is caught here, unlike the float keys above, which
                // catch any Exception.
                trackerDropThreshold = Integer.parseInt(value.toString());
            }
            catch (NumberFormatException e){
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "webtransaction.tracker.drop.threshold", trackerDropThreshold);
            }
        }
        value = agentConfig.get("webtransaction.naming.use.requesturl");
        if(value != null){
            seqNamingUseRequestURL = Boolean.parseBoolean(value.toString());
        }
        value = agentConfig.get("webtransaction.naming.use.methodname");
        if(value != null){
            seqNamingUseMethodName = Boolean.parseBoolean(value.toString());
        }
        value = agentConfig.get("webtransaction.record.cputime.enabled");
        if(value != null){
            isTransactionCpuTimeEnabled = Boolean.parseBoolean(value.toString());
        }
        value = agentConfig.get("webtransaction.trace.external.components.count.threshold");
        if(value != null){
            try {
                traceAfterExternalComponentCount = Integer.parseInt(value.toString());
            }
            catch (NumberFormatException e){
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "webtransaction.trace.external.components.count.threshold", traceAfterExternalComponentCount);
            }
        }
        value = agentConfig.get("webtransaction.record.memory.allocation.enabled");
        if(value != null){
            isTransactionMemoryAllocEnabled = Boolean.parseBoolean(value.toString());
        }
        value = agentConfig.get("webtransaction.routeduri.normalize");
        // Runs on every init, even without the key; a missing value is read as "true", so
        // normalization is requested by default.
        SequenceURINormalizer.initialize(Boolean.parseBoolean((value == null)?"true":value.toString()));
        value = agentConfig.get("webtransaction.trace.input.params.ignore");
        if(value != null){
            HttpParamsObfuscator.initialize(value.toString());
        }
        value = agentConfig.get("http.errors.ignore");
        if(value != null){
            try{
                // All whitespace is removed and commas become pipes, so " 404, 500 " becomes
                // "404|500".
                excludeHttpErrorsRegex = value.toString().replaceAll("\\s+", "").replace(',', '|');
            }
            catch(Exception e) {
                // If building the pattern fails, the default code is restored.
                excludeHttpErrorsRegex = "404";
            }
            logger.info("HTTP Errors to ignore: " + excludeHttpErrorsRegex);
        } else {
            // Unlike most keys, a missing value does not keep the earlier list but goes back to
            // "404".
            excludeHttpErrorsRegex = "404";
        }
        JavaAgent.logger.info("Http Errors to Ignore: " + excludeHttpErrorsRegex);

        value = agentConfig.get("http.errors.track");
        if(value != null){
            // Written like http.errors.ignore. Empty, the default, tracks every code that is not
            // ignored.
            trackHttpErrorsRegex = value.toString().replaceAll("\\s+", "").replace(',', '|');
        }

        value = agentConfig.get("capture.http.network.bytes");
        if(value != null){
            captureHttpBytes = Boolean.parseBoolean(value.toString());
        }

        value = agentConfig.get("webtransaction.trace.request.headers.record");
        if(value != null){
            captureHttpHeaders = Boolean.parseBoolean(value.toString());
        }

        value = agentConfig.get("webtransaction.trace.request.headers.ignore");
        // A missing or empty value keeps the current list, which is the built-in default on the
        // first run.
        if(!StringUtils.isEmptyString((String) value)){
            // "X-Token, Authorization" becomes "X-Token|Authorization".
            excludeHttpHeadersRegex = value.toString().replaceAll("\\s+", "").replace(',', '|');
        }

        if(isCaptureHttpHeadersEnabled()) {
            // The ignore list is logged only when header capture is on, with the pipes turned back
            // into ", " for reading.
            logger.info("HTTP Headers to ignore: " + excludeHttpHeadersRegex.replace("|", ", "));
        }

    }

    public float getApdexThreshold(){
        // For example, an apdex threshold of 0.5 is returned as 500.
        return apdexT*1000;
    }

    public boolean isRecordSequenceTraceInputParams(){
        return traceInputParamsRecord;
    }

    @Override
    public boolean canTraceDuplicate(){
        return traceDuplicate;
    }

    public boolean canSeqNamingUseRequestURL(){
        return seqNamingUseRequestURL;
    }

    public boolean seqNamingUseMethodName(){
        return seqNamingUseMethodName;
    }

    public String getHTTPErrorsToIgnore(){
        return excludeHttpErrorsRegex;
    }

    public String getHTTPErrorsToTrack(){
        return trackHttpErrorsRegex;
    }

    public boolean isCaptureHttpBytesEnabled(){
        return captureHttpBytes;
    }

    public boolean isCaptureHttpHeadersEnabled(){
        return captureHttpHeaders;
    }

    public String getExcludeHttpHeadersRegex(){
        return excludeHttpHeadersRegex;
    }
}
