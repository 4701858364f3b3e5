package com.calvodex.apminsight.agent.art;

import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The plain facts of one finished transaction, copied from its header so that the header and its
 * trackers are not held while the record waits in the ART queue.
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

    public String getContextName() {
        return contextName;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("namespace", nameSpace);
        data.put("trace_id", traceId);
        data.put("start_time", startTime);
        data.put("duration", duration);
        data.put("error", isErroneous);
        return data;
    }
}
