package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.util.UUIDGenerator;

import java.util.List;
import java.util.Map;

/**
 * Base of every attachable tracker. The sequence space links trackers into a tree through child
 * (the first child) and sibling (the next sibling; while open, the back-link to the predecessor).
 * Timing starts at construction and stops in quit(); the engine then hands the tracker to
 * SequenceSpace.cleanAndUpdate.
 */
public abstract class AbstractTracker implements Tracker {

    public AbstractTracker child;
    public AbstractTracker sibling;

    protected PointcutProperties pointcutProperties;
    protected boolean isLeafTracker = false;
    protected long startTime;
    protected int duration;
    protected Throwable error;
    protected String spanID;

    /**
     * All arguments may be null (the sequence space's placeholder root passes none).
     */
    public AbstractTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        this.pointcutProperties = pointcutProperties;
        this.startTime = System.currentTimeMillis();
        this.spanID = UUIDGenerator.generateSpanID();
    }

    /**
     * Follows the first-child links down from t. Returns t itself when it has no child.
     */
    public static AbstractTracker getLeafTracker(AbstractTracker t) {
        AbstractTracker leaf = t;
        while (leaf.child != null) {
            leaf = leaf.child;
        }
        return leaf;
    }

    /**
     * The normal end of the tracked call. Subclasses call this first, then read the return value.
     */
    public void quit(int opcode, Object returnValue) {
        quit();
    }

    /**
     * The exceptional end: the throwable is kept as this tracker's error, and the tracker is
     * finished like a normal end.
     */
    public void quit(Throwable th) {
        this.error = th;
        quit();
    }

    /**
     * Common end of both quit overloads: stops timing. Subclasses run super.quit() first and
     * capture their data afterwards.
     */
    protected void quit() {
        this.duration = (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * Records this tracker's share in the sequence metric. childDuration is the summed duration of
     * its children.
     */
    public abstract boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData);

    public boolean isLeafTracker() {
        return isLeafTracker;
    }

    public boolean isExternalTracker() {
        return pointcutProperties.getComponent().isExternal();
    }

    public boolean isErroneous() {
        return error != null;
    }

    public Throwable getErrorCause() {
        return error;
    }

    public int getDuration() {
        return duration;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getSpanID() {
        return spanID;
    }

    public PointcutProperties getPointcutProperties() {
        return pointcutProperties;
    }

    public String getTrackerSignature() {
        return pointcutProperties.getSignature();
    }

    /**
     * The signature without the parts that vary per call. By default the same as the signature.
     */
    public String getNormalizedSignature() {
        return getTrackerSignature();
    }

    /**
     * Adds tracker-specific trace data to moreData. By default nothing is added.
     */
    public Map<String, Object> getMoreData(Map<String, Object> moreData) {
        return moreData;
    }

    /*
     * Defaults for the HTTP client tracker interface, for trackers that capture none of these:
     * null maps and -1 sizes.
     */
    public Map<String, String> getDTdata() {
        return null;
    }

    public Map<String, List<String>> getRequestHeaders(Object requestObject, String excludePattern) {
        return null;
    }

    public Map<String, List<String>> getResponseHeaders(Object responseObject, String excludePattern) {
        return null;
    }

    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        return null;
    }

    public long getRequestSize(Object requestObject) {
        return -1;
    }

    public long getResponseSize(Object responseObject) {
        return -1;
    }
}
