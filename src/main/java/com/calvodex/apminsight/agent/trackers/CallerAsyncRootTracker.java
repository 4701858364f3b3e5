package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.background.BackgroundSeqRootTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks a call whose work finishes asynchronously. The call registers a callback object; when
 * that work completes, markCompleted (or markFailed) ends the tracker and its duration runs up to
 * the completion. Work run elsewhere on its behalf is tracked by CalleeAsyncRootTrackers, which
 * are linked under this tracker once the call is complete. Until then the sequence waits in the
 * async sequence processor.
 */
public class CallerAsyncRootTracker extends BackgroundSeqRootTracker {

    private volatile Object callbackObj;
    private volatile boolean txnCompleted = false;
    private volatile boolean errorTxn = false;
    private final List<CalleeAsyncRootTracker> calleeTrackers = new ArrayList<CalleeAsyncRootTracker>(1);

    public CallerAsyncRootTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }

    /**
     * The object whose completion ends the async call.
     */
    public void setCallbackObj(Object callbackObj) {
        this.callbackObj = callbackObj;
    }

    public Object getCallbackObj() {
        return callbackObj;
    }

    /**
     * Marks the async call completed; the duration then runs up to now. returnObj is the result
     * the completion delivered, possibly null.
     */
    public void markCompleted(Object returnObj) {
        extendDurationTo(System.currentTimeMillis());
        txnCompleted = true;
    }

    /**
     * Completes the call as failed with the given cause.
     */
    public void markFailed(Throwable th) {
        this.error = th;
        markCompleted(null);
    }

    /**
     * A call that completed with an error status (for example HTTP 4xx/5xx). Kept apart from
     * isErroneous(), which means an exception.
     */
    public void markAsErrorTxn() {
        errorTxn = true;
    }

    public boolean isErrorTxn() {
        return errorTxn;
    }

    public boolean isTxnCompleted() {
        return txnCompleted;
    }

    /**
     * The synchronous part ends here. If the async work already completed, the longer completion
     * time is kept.
     */
    @Override
    protected void quit() {
        int completedDuration = duration;
        super.quit();
        if (completedDuration > duration) {
            duration = completedDuration;
        }
    }

    /**
     * Called by a finished callee tracker.
     */
    void addCalleeTracker(CalleeAsyncRootTracker calleeTracker) {
        synchronized (calleeTrackers) {
            calleeTrackers.add(calleeTracker);
        }
    }

    /**
     * Puts the trees of the finished callee trackers under this tracker: the first becomes the
     * child (after any existing children), the others follow as its siblings. Each callee is linked
     * once.
     */
    public void linkCalleeTracker() {
        synchronized (calleeTrackers) {
            for (CalleeAsyncRootTracker callee : calleeTrackers) {
                callee.sibling = null;
                if (child == null) {
                    child = callee;
                } else {
                    AbstractTracker last = child;
                    while (last.sibling != null) {
                        last = last.sibling;
                    }
                    last.sibling = callee;
                }
            }
            calleeTrackers.clear();
        }
    }

    /**
     * Put before the signatures of async calls.
     */
    protected String getTrackerSignaturePrefix() {
        return "ASYNC ";
    }

    @Override
    public String getTrackerSignature() {
        return getTrackerSignaturePrefix() + super.getTrackerSignature();
    }

    /**
     * Component time up to the completion, with an error status counted as an error; the
     * background response time too when this tracker holds the sequence metric.
     */
    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), duration - childDuration, isErroneous() || isErrorTxn());
        return super.generateMetric(seqHeader, childDuration, metricData);
    }
}
