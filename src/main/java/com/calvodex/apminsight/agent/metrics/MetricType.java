package com.calvodex.apminsight.agent.metrics;

/**
 * Kinds of metric kept in the metric store. The display name is the metric name of a
 * transaction's own metric (APDEX for web, BACKGROUND for background transactions) and the type
 * key in the "data" payload.
 */
public enum MetricType {

    APDEX("apdex"),
    BACKGROUND("background"),
    RESPONSETIME("responsetime");

    private final String displayName;

    MetricType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
