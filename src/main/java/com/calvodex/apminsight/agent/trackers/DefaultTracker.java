/*
 * Records a tracked method's self time, its duration minus its children's, under its pointcut
 * component, and flags it as an error when the method threw.
 */
package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;

/**
 * A plain method tracker. Its metric is the component's self time (duration minus children).
 */
public class DefaultTracker extends AbstractTracker {

    public DefaultTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }

    /**
     * metricData must be a ComponentMetric or the cast throws; a duration of 120 with children
     * totalling 80 records 40.
     */
    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), duration - childDuration, isErroneous());
        return true;
    }
}
