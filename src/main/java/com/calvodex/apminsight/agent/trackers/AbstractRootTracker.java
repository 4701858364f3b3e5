package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceType;
import com.calvodex.apminsight.agent.util.UUIDGenerator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the trackers that can start a sequence. The sequence name is assigned lazily, on the
 * first getSequenceName(), because subclasses set their naming inputs after this constructor.
 * The constructor touches neither the sequence book nor the pointcut properties: the sequence
 * space builds a placeholder root with no arguments while its own thread-local is initialised.
 */
public abstract class AbstractRootTracker extends DefaultTracker implements RootTracker {

    protected String seqName;
    protected String unnormalizedSeqName;
    protected String traceid;
    protected String parentSpanId;
    /**
     * Set by assignSequenceName when the tracker records the sequence metric.
     */
    protected boolean hasMetric = false;

    public AbstractRootTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }

    public abstract String getSequenceNameSpace();

    /**
     * Computes, stores in seqName and returns the sequence name.
     */
    protected abstract String assignSequenceName();

    public abstract SequenceType getSequenceType();

    public abstract String getContextPath();

    /**
     * Assigns the name on the first call only.
     */
    public String getSequenceName() {
        if (seqName == null) {
            seqName = assignSequenceName();
        }
        return seqName;
    }

    /**
     * The name before URI normalisation; the sequence name when none was kept.
     */
    public String getUnnormalizedSeqName() {
        return unnormalizedSeqName != null ? unnormalizedSeqName : getSequenceName();
    }

    /**
     * The incoming W3C trace id when a traceparent header supplied one, otherwise a new random
     * 32-hex id, generated once.
     */
    public String getTraceID() {
        if (traceid == null) {
            traceid = UUIDGenerator.generateSpanID() + UUIDGenerator.generateSpanID();
        }
        return traceid;
    }

    /**
     * Replaces the assigned name (the user-API rename, merge patterns). The name is assigned first,
     * so the metric flag that assignment sets is kept; the unnormalized name stays as it was, or
     * becomes the assigned name when none was kept.
     */
    public void setCustomSequenceName(String customSeqName) {
        String assignedName = getSequenceName();
        if (unnormalizedSeqName == null) {
            unnormalizedSeqName = assignedName;
        }
        this.seqName = customSeqName;
    }

    /**
     * Extends the duration so that it runs up to endTime (epoch ms), when that is later than the
     * recorded end. Used to count the time of async work started by this sequence.
     */
    public void extendDurationTo(long endTime) {
        long total = endTime - startTime;
        if (total > duration) {
            duration = (int) total;
        }
    }

    public boolean isMetricHolded() {
        return hasMetric;
    }

    /**
     * Root-level data for the trace. Roots without request data have none.
     */
    public Map<String, Object> getContextualMetrics() {
        return new LinkedHashMap<String, Object>();
    }
}
