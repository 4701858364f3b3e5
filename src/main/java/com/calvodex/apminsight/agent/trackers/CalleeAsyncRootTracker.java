package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.background.BackgroundSeqRootTracker;

/**
 * Tracks work run asynchronously on behalf of a caller tracker, usually on another thread, where it
 * starts its own sequence. That sequence yields no metrics or trace of its own: when the work ends,
 * this tracker hands itself to its caller, which links it into the caller's tree, and completes
 * (or fails) the caller.
 */
public class CalleeAsyncRootTracker extends BackgroundSeqRootTracker {

    private final CallerAsyncRootTracker callerTracker;

    public CalleeAsyncRootTracker(PointcutProperties pointcutProperties, CallerAsyncRootTracker callerTracker) {
        super(pointcutProperties, null, null);
        this.callerTracker = callerTracker;
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
        if (callerTracker != null) {
            callerTracker.addCalleeTracker(this);
            callerTracker.markCompleted(returnValue);
        }
    }

    @Override
    public void quit(Throwable th) {
        super.quit(th);
        if (callerTracker != null) {
            callerTracker.addCalleeTracker(this);
            callerTracker.markFailed(th);
        }
    }

    /**
     * Walked as part of the caller's sequence, this tracker records only its component time: the
     * sequence's response time belongs to the caller's root.
     */
    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), duration - childDuration, isErroneous());
        return true;
    }
}
