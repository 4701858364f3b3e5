/*
 * Fills the shared sequence settings for background transactions from a flat key map. The
 * constructor calls init once the base constructor has set the logger, and reInitialize calls init
 * again with a new map. Each key is applied only when present, so a later map that lacks a key
 * keeps the value an earlier map set. Numeric values that fail to parse log a warning and keep the
 * previous value.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.org.apache.logging.log4j.Level;

import java.util.Map;

/**
 * Settings for background transactions. The generic transaction.* keys are shared with web
 * transactions; the bgtransaction.* keys are the background counterparts of the webtransaction.*
 * keys and usually come from background_transaction.conf.
 */
public class BackgroundSequenceConfig extends AbstractSequenceConfig {

    public BackgroundSequenceConfig(Map<String, Object> agentConfig) {
        super(agentConfig);
        init(agentConfig);
    }

    @Override
    public void init(Map<String, Object> agentConfig) {
        logger.info("BackgroundSequenceConfig initializing.");
        Object value = null;
        value = agentConfig.get("bgtransaction.tracking.enabled");
        if (value != null) {
            // Any text other than "true" (case ignored) turns tracking off, so "yes" or a typo
            // disables it without a warning.
            isTrackingEnabled = Boolean.parseBoolean(value.toString());
        }
        value = agentConfig.get("transaction.trace.enabled");
        if (value != null) {
            isTraceEnabled = Boolean.parseBoolean(value.toString());
        }
        value = agentConfig.get("transaction.trace.threshold");
        if (value != null) {
            try {
                // For example, "1.5" is stored as 1.5, which getSeqTraceThreshold reports as 1500
                // ms.
                traceThreshold = Float.parseFloat(value.toString());
            }
            catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "transaction.trace.threshold", traceThreshold);
            }
        }
        value = agentConfig.get("transaction.tracking.request.interval");
        if (value != null) {
            try {
                // Short.parseShort rejects "40000" (above 32767) as well as non-numbers, and the
                // old interval stays. "4" listens to one transaction in four, while 0 and negative
                // numbers parse and are stored as given.
                samplingFactor = Short.parseShort(value.toString());
            }
            catch (NumberFormatException e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "transaction.tracking.request.interval", samplingFactor);
            }
        }
        value = agentConfig.get("transaction.trace.duplicate");
        if (value != null) {
            traceDuplicate = Boolean.parseBoolean(value.toString());
        }
        value = agentConfig.get("bgtransaction.tracker.drop.threshold");
        if (value != null) {
            try {
                // For example, "5" drops trackers faster than 5 ms from background traces.
                trackerDropThreshold = Integer.parseInt(value.toString());
            }
            catch (NumberFormatException e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "bgtransaction.tracker.drop.threshold", trackerDropThreshold);
            }
        }
        value = agentConfig.get("bgtransaction.record.cputime.enabled");
        if (value != null) {
            isTransactionCpuTimeEnabled = Boolean.parseBoolean(value.toString());
        }
        value = agentConfig.get("bgtransaction.trace.external.components.count.threshold");
        if (value != null) {
            try {
                // For example, "10" traces a background transaction only once it has 11 or more
                // external calls, because the count must be exceeded.
                traceAfterExternalComponentCount = Integer.parseInt(value.toString());
            }
            catch (NumberFormatException e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "bgtransaction.trace.external.components.count.threshold", traceAfterExternalComponentCount);
            }
        }
        value = agentConfig.get("bgtransaction.record.memory.allocation.enabled");
        if (value != null) {
            isTransactionMemoryAllocEnabled = Boolean.parseBoolean(value.toString());
        }
    }

    @Override
    public boolean canTraceDuplicate() {
        // Holds the last transaction.trace.duplicate value init read, or false if that key has
        // never appeared.
        return traceDuplicate;
    }
}
