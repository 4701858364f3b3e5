package com.calvodex.apminsight.agent.metrics;

import java.util.Map;

/**
 * Root of the metric data chain ResponseTimeMetric, ComponentMetric, HTTPMetric, ApdexMetric.
 * One object is handed to every tracker of a sequence, and each tracker casts it to the part it
 * fills. Recording and reading are synchronized on the object, since the sequence processor
 * writes while the dispatcher reads.
 */
public abstract class MetricData {

    /**
     * A snapshot of the recorded values built from Maps, Lists and scalars only, ready for the
     * JSON writer.
     */
    public abstract Map<String, Object> toMap();
}
