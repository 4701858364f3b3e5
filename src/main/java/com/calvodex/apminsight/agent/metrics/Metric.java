/*
 * The fields are final references, so the name, type and data of a Metric never change. The
 * dispatcher files RESPONSETIME metrics under db_metrics and all others under transactions. It
 * merges namespace, name, the type's display name and the data's toMap into one entry.
 */
package com.calvodex.apminsight.agent.metrics;

/**
 * Pairs a metric's name and type with the data recorded for it.
 */
public class Metric {

    private final MetricName metricName;
    private final MetricType metricType;
    private final MetricData metricData;

    public Metric(MetricName metricName, MetricType metricType, MetricData metricData) {
        this.metricName = metricName;
        this.metricType = metricType;
        this.metricData = metricData;
    }

    public MetricName getMetricName() {
        return metricName;
    }

    public MetricType getMetricType() {
        return metricType;
    }

    public MetricData getMetricData() {
        return metricData;
    }
}
