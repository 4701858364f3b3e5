package com.calvodex.apminsight.agent.art;

import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;

/**
 * The plain facts of one finished transaction, copied from its header so that the header and its
 * trackers are not held while the record waits in the ART queue (nothing takes records from it).
 */
public class RawTransactionData {

    private final String contextName;
    private final String nameSpace;
    private final String traceId;
    private final long startTime;
    private final int duration;
    private final boolean isErroneous;

    public RawTransactionData(SequenceHeader sh) {
        RootTracker rootTracker = sh.getRootTracker();
        this.contextName = sh.getContextName();
        this.nameSpace = rootTracker.getSequenceNameSpace();
        this.traceId = rootTracker.getTraceID();
        this.startTime = ((AbstractTracker) rootTracker).getStartTime();
        this.duration = rootTracker.getDuration();
        this.isErroneous = sh.isSequenceErroneous();
    }
}
