package com.calvodex.apminsight.agent.tracing;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps the async caller trackers that are still waiting for their completion. A sequence with
 * such a tracker waits in the async sequence processor; when a completion never arrives, the
 * tracker is marked completed once the timeout has passed, so its sequence can go. Trackers are
 * held weakly, so a sequence that was dropped does not keep them alive.
 */
public final class AsyncTracerService {

    private static final AsyncTracerService INSTANCE = new AsyncTracerService();

    /** How often the async sequence processor checks its waiting sequences, in ms. */
    private static final long QUEUE_CHECK_INTERVAL = 1000L;
    /** How long an async call may stay without completion before it is given up, in ms. */
    private static final long DEAD_TRACKER_TIMEOUT = 60000L;

    private final ConcurrentLinkedQueue<WeakReference<CallerAsyncRootTracker>> openTrackers = new ConcurrentLinkedQueue<WeakReference<CallerAsyncRootTracker>>();

    private AsyncTracerService() {
    }

    public static AsyncTracerService getInstance() {
        return INSTANCE;
    }

    /**
     * Called with the agent config map on every init and reinit. The agent config has no key for
     * the async settings, so nothing is read.
     */
    public void init(Map<String, Object> agentConfig) {
    }

    public long getQueueCheckInterval() {
        return QUEUE_CHECK_INTERVAL;
    }

    /**
     * Registers an attached async caller tracker until it completes.
     */
    public void register(CallerAsyncRootTracker tracker) {
        openTrackers.add(new WeakReference<CallerAsyncRootTracker>(tracker));
    }

    /**
     * Forgets completed and collected trackers, and marks completed those that started longer
     * ago than the timeout without their completion arriving.
     */
    public void invalidateDeadTrackers() {
        long now = System.currentTimeMillis();
        for (Iterator<WeakReference<CallerAsyncRootTracker>> it = openTrackers.iterator(); it.hasNext();) {
            CallerAsyncRootTracker tracker = it.next().get();
            if (tracker == null || tracker.isTxnCompleted()) {
                it.remove();
                continue;
            }
            if (now - tracker.getStartTime() >= DEAD_TRACKER_TIMEOUT) {
                it.remove();
                try {
                    tracker.markCompleted(null);
                    JavaAgent.logger.log(Level.DEBUG, "Async call {} got no completion within {} ms and was marked completed.", tracker.getTrackerSignature(), DEAD_TRACKER_TIMEOUT);
                } catch (Throwable th) {
                    JavaAgent.logger.log(Level.DEBUG, "Error while invalidating an async tracker", th);
                }
            }
        }
    }
}
