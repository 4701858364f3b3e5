package com.calvodex.apminsight.agent.metric;

/**
 * Marker for classes that produce metrics of their own besides the sequence metric (MongoDB
 * writes its db/... response-time metrics straight into the metric store). It declares no
 * constants, so it never shadows a field of an implementing tracker.
 */
public interface MetricConstants {
}
