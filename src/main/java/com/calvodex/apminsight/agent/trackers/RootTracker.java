package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.sequence.SequenceType;

/**
 * A tracker that can start a sequence. Only a RootTracker is accepted as the first tracker of a
 * thread's sequence space.
 */
public interface RootTracker extends Tracker {

    SequenceType getSequenceType();

    String getSequenceName();

    String getSequenceNameSpace();

    String getTraceID();

    String getUnnormalizedSeqName();

    int getDuration();
}
