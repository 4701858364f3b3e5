/*
 * Flags the current open HttpURLConnectionTracker as having made an actual call, when this tracker
 * is built inside an active transaction. The tracker adds nothing else of its own.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.VoidTracker;

public class InternalSunHttpClientTracker extends DefaultTracker implements VoidTracker {

    public InternalSunHttpClientTracker(PointcutProperties interceptPointMetaData, Object thiz, Object[] args) {
        super(interceptPointMetaData, thiz, args);
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        // The transaction check runs first, and instanceof is false for a null tracker, so no cast
        // happens without an open HttpURLConnectionTracker.
        if (seqSpace.isActiveTransaction() && seqSpace.getCurrentOpenTracker() instanceof HttpURLConnectionTracker) {
            ((HttpURLConnectionTracker) seqSpace.getCurrentOpenTracker()).markAsActualCall();
        }
    }
}
