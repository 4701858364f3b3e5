package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;

/**
 * Groups the trackers of a loop's iterations. While it is on top of the sequence space's
 * openLoopTracker stack (its creator pushes it once it is attached), the trackers opened inside
 * the loop are handed to it instead of joining the tree: only the first one is kept, as its child,
 * and every one is counted as an iterator tracker. Their closes are delegated to it as well; its
 * own close pops it and closes it in the sequence space.
 */
public class LoopTracker extends DefaultTracker {

    private int iterationTrackers = 0;

    public LoopTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }

    /**
     * Takes a tracker opened inside the loop. The tracker is still timed and closed.
     */
    public void transformChildTracker(DefaultTracker tracker) {
        SequenceSpace.SEQUENCE_BOOK.get().incrementIteratorTrackerCount(SequenceSpace.countIndex(tracker));
        iterationTrackers++;
        if (child == null) {
            child = tracker;
            tracker.sibling = null;
        }
    }

    /**
     * Closes a tracker of the loop. Trackers inside the loop need nothing more; the loop tracker
     * itself is popped and then closed like any other tracker.
     */
    public void cleanAndUpdate(AbstractTracker tracker) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (tracker == this) {
            if (!seqSpace.openLoopTracker.isEmpty() && seqSpace.openLoopTracker.peek() == this) {
                seqSpace.openLoopTracker.pop();
            }
            seqSpace.cleanAndUpdate(this);
        }
    }

    /**
     * A loop in which nothing was tracked is not worth tracing.
     */
    public boolean isTraceable() {
        return iterationTrackers > 0;
    }
}
