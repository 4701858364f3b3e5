/*
 * Holds application-wide agent settings read from a key/value map: SQL capture and parametrizing,
 * the exception ignore pattern, distributed tracing, key-transaction trace capture, method
 * description display and the RUM snippet. The constructor and reInitialize both run init, which
 * overrides a field only when its key is present, so keys missing from a later map keep their
 * earlier values. On the first pass init builds the web and background sequence configs from the
 * same map. On later passes it hands the new map to those existing objects instead of replacing
 * them.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.business.txn.BusinessTransactionRuleEvaluator;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.logging.LoggingConstants;
import com.calvodex.apminsight.agent.rum.RumApi;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.Map;

public class ApplicationConfig implements JavaAgentConstants, LoggingConstants{

    private AgentLogger logger;

    /**
     * Defaults come from constants of the implemented interfaces; init replaces each one only when
     * its key appears in the map.
     */
    public boolean captureSql = SQL_CAPTURE_ENABLED_DV;
    private boolean removeQueryLiterals = SQL_CAPTURED_PARAMETRIZE_DV;
    /**
     * Stored as configured; getSqlTraceThreshold multiplies it by 1000 on every read.
     */
    private float sqlTraceT = SQL_STACKTRACE_THRESHOLD_DV;
    private boolean isDTTrackingEnabled = true;

    private WebSequenceConfig webSeqConfig;
    private BackgroundSequenceConfig backgroundSeqConfig;

    /**
     * Stays empty until exceptions.ignore supplies a list, which init turns into an alternation
     * pattern.
     */
    public String excludeExceptionsRegex = "";

    public boolean isShowMethodDesc = SHOW_METHOD_DESC_DV;

    private RumApi rumApi;

    private boolean keyTxnCaptureAllTraces = false;

    private BusinessTransactionRuleEvaluator businessTxnRuleEvaluator = new BusinessTransactionRuleEvaluator();

    public ApplicationConfig(Map<String, Object> agentConfig) {
        // The logger and rumApi must both exist before init runs, since init logs on its first
        // line and may call setRUMSnippet.
        logger = JavaAgent.logger;
        rumApi = new RumApi();
        init(agentConfig);
    }

    protected void init(Map<String, Object> agentConfig) throws RuntimeException {
        logger.info("Application config initializing..");
        Object value = null;
        value = agentConfig.get("sql.capture.enabled");
        if(value != null){
            // Boolean.parseBoolean returns false for any text other than "true" in any case, so a
            // misspelled value turns the setting off rather than keeping the earlier one.
            captureSql = Boolean.parseBoolean(value.toString());
        }
        value = agentConfig.get("transaction.trace.sql.parametrize");
        if(value != null){
            removeQueryLiterals = Boolean.parseBoolean(value.toString());
        }
        value = agentConfig.get("transaction.trace.sql.stacktrace.threshold");
        if(value != null){
            // A value that fails to parse is logged and the earlier threshold is kept.
            try{
                sqlTraceT = Float.parseFloat(value.toString());
            }
            catch(Exception e){
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "transaction.trace.sql.stacktrace.threshold", sqlTraceT);
            }
        }
        value = agentConfig.get("exceptions.ignore"); 
        // A missing or empty value leaves the earlier pattern in place.
        if(!StringUtils.isEmptyString((String) value)) {
            try {
                // Whitespace is removed and each comma becomes ".*|", with ".*" appended, so "
                // java.io.IOException, Foo" becomes "java.io.IOException.*|Foo.*".
                excludeExceptionsRegex = value.toString().trim().replaceAll("\\s", "").replaceAll(",", ".*|") + ".*";
            }catch (Exception e){
                excludeExceptionsRegex = value.toString();
            }
            logger.info("Exceptions listed to ignore: "+excludeExceptionsRegex);
        }
        value = agentConfig.get("distributed.tracing.enabled");
        if(value != null){
            isDTTrackingEnabled = Boolean.parseBoolean(value.toString());
        }
        // During construction both sequence configs are still null and get built here;
        // reInitialize reaches the else branches.
        if(webSeqConfig == null) {
            webSeqConfig = new WebSequenceConfig(agentConfig);
        }else{
            webSeqConfig.reInitialize(agentConfig);
        }
         if(backgroundSeqConfig == null) {
            backgroundSeqConfig = new BackgroundSequenceConfig(agentConfig);
        }else{
            backgroundSeqConfig.reInitialize(agentConfig);
        }
        value = agentConfig.get("capture.all.traces");
        if(value != null){
            keyTxnCaptureAllTraces = Boolean.parseBoolean(value.toString());
        }
        value = agentConfig.get("show.method.description");
        if(value != null){
            isShowMethodDesc = Boolean.parseBoolean(value.toString());
        }
        value = agentConfig.get("webtransaction.rum.snippet");
        if(value != null){
            rumApi.setRUMSnippet(value.toString());
        }
    }

    public void reInitialize(Map<String, Object> agentConfig) {
        init(agentConfig);
    }

    public float getSqlTraceThreshold(){
        // For example, a configured 0.5 is returned as 500.
        return sqlTraceT*1000;
    }

    public boolean shouldRemoveQueryLiterals(){
        return removeQueryLiterals;
    }

    public boolean isDistributedTracingEnabled() {
        return isDTTrackingEnabled;
    }

    public WebSequenceConfig getWebSeqConfig() {
        return webSeqConfig;
    }

    public BackgroundSequenceConfig getBackgroundSeqConfig() {
        return backgroundSeqConfig;
    }

    public RumApi getRumApi(){
        return rumApi;
    }

    /**
     * Whether every transaction under this config (a key transaction's own config) is handed to
     * ART.
     */
    public boolean isKeyTxnCaptureAllTraces() {
        return keyTxnCaptureAllTraces;
    }

    public BusinessTransactionRuleEvaluator getBusinessTransactionRuleEvaluator() {
        return businessTxnRuleEvaluator;
    }
}
