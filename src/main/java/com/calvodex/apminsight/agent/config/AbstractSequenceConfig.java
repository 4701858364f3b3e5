package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.logging.AgentLogger;

import java.util.Map;

/**
 * Settings shared by web and background transactions: tracking, sampling, tracing and tracker
 * dropping. Subclasses read their keys in init, which their constructor calls after this one, so
 * their own field initialisers have run by then.
 */
public abstract class AbstractSequenceConfig implements JavaAgentConstants {

    protected AgentLogger logger;

    protected boolean isTrackingEnabled = true;

    protected boolean isTraceEnabled = true;

    /**
     * In seconds.
     */
    protected float traceThreshold = 2;

    /**
     * 1 listens to every transaction, n to one in n.
     */
    protected short samplingFactor = 1;

    protected boolean traceDuplicate = false;

    /**
     * In ms. Trackers faster than this are dropped from the trace; 0 keeps them all.
     */
    protected int trackerDropThreshold = 0;

    protected boolean isTransactionCpuTimeEnabled = true;

    /**
     * A transaction with more external calls than this is traced.
     */
    protected int traceAfterExternalComponentCount = 30;

    protected boolean isTransactionMemoryAllocEnabled = true;

    public AbstractSequenceConfig(Map<String, Object> agentConfig) {
        logger = JavaAgent.logger;
    }

    /**
     * Applies the keys present in the map. Absent keys keep their current values.
     */
    public abstract void init(Map<String, Object> agentConfig);

    public abstract boolean canTraceDuplicate();

    public void reInitialize(Map<String, Object> agentConfig) {
        init(agentConfig);
    }

    public boolean isTrackingEnabled() {
        return isTrackingEnabled;
    }

    public boolean isSeqTraceEnabled() {
        return isTraceEnabled;
    }

    public float getSeqTraceThreshold() {
        // The stored value is multiplied by 1000, so 2 seconds gives 2000 ms.
        return traceThreshold * 1000;
    }

    public short getSamplingFactor() {
        return samplingFactor;
    }

    public int getTrackerDropTreshold() {
        return trackerDropThreshold;
    }

    public boolean isTransactionCpuTimeEnabled() {
        return isTransactionCpuTimeEnabled;
    }

    public int getTraceAfterExternalComponentCount() {
        return traceAfterExternalComponentCount;
    }

    public boolean isTransactionMemoryAllocEnabled() {
        return isTransactionMemoryAllocEnabled;
    }
}
