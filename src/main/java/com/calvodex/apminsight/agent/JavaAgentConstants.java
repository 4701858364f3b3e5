package com.calvodex.apminsight.agent;

/**
 * Default values (the *_DV constants) of the agent settings, used until a conf file or the
 * collector sets them, and the names of the conf files the agent ships.
 * Names here must not repeat those of LoggingConstants or AgentServiceConstants, which several
 * implementors also implement. No *_COLLECTOR_URL or *_STATIC_URL name may be declared either:
 * DataCenter implements this interface and its constant bodies would read such a field instead
 * of DataCenter's own.
 */
public interface JavaAgentConstants {

    /**
     * State assumed when apminsight.info has no readable agent.state.
     */
    AgentState AGENT_STATE_DV = AgentState.MANAGED;

    /**
     * Conf files copied from the install directory into the instance directory. Files already
     * present there are kept.
     */
    String[] ALL_CONF_FILES = {
            "apminsight.conf",
            "background_transaction.conf",
            "custom_instrumentation.conf",
            "instrumentation.conf",
            "transaction_merge_patterns.conf",
            "transaction_drop_patterns.conf",
            "debug_mode.conf",
            "key_transactions.conf",
            "context_naming_patterns.conf",
            "jmx_extensions.conf"
    };

    // Agent-wide settings (apminsight.conf / collector)

    /** sql.capture.use_reflection: read the query from the statement when the holder has none. */
    boolean SQL_CAPTURE_USE_REFLECTION_DV = true;

    /** smart.sampler.enabled */
    boolean SMART_SAMPLER_ENABLED_DV = true;

    /** forcestop.rum.injection: RUM auto-injection stays allowed unless this is set. */
    boolean FORCE_STOP_RUM_INJECTION_DV = false;

    /** cloud.detection.enabled: probe the cloud metadata services to tell the host type. */
    boolean CLOUD_DETECTION_ENABLED_DV = true;

    /** transaction.trace.track.loop: loop tracking is opt-in. */
    boolean TRACK_LOOPS_DV = false;

    // Application (per context) settings

    /** sql.capture.enabled */
    boolean SQL_CAPTURE_ENABLED_DV = true;

    /** transaction.trace.sql.parametrize: literals are removed from captured queries. */
    boolean SQL_CAPTURED_PARAMETRIZE_DV = true;

    /** transaction.trace.sql.stacktrace.threshold, in seconds. */
    float SQL_STACKTRACE_THRESHOLD_DV = 3f;

    /** show.method.description */
    boolean SHOW_METHOD_DESC_DV = false;

    // Web transaction settings

    /** apdex.threshold, in seconds. */
    float APDEX_THRESHOLD_DV = 0.5f;

    /** webtransaction.trace.input.params.record: request parameters are not recorded by default. */
    boolean TRANSACTION_TRACE_INPUT_PARAMS_RECORD_DV = false;
}
