package com.calvodex.apminsight.agent.sequence;

/**
 * What a transaction's trace claim rests on: its duration, distributed-trace flag, external call
 * count, SQL time and the trace reason taken from them. The sequence processor keeps the profile
 * of the trace stored for each namespace and compares later ones with it.
 */
public class TransactionTraceProfile {

    private int duration = 0;
    private boolean isDistributedTrace = false;
    private int externalCallCount = 0;
    private long sqlTime = 0;
    private int traceReason = 0;

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void setIsDistributedTrace(boolean isDistributedTrace) {
        this.isDistributedTrace = isDistributedTrace;
    }

    public boolean isDistributedTrace() {
        return isDistributedTrace;
    }

    public void incrementExtCallCount() {
        externalCallCount++;
    }

    public int getExternalCallCount() {
        return externalCallCount;
    }

    public void addSQLTime(int time) {
        sqlTime += time;
    }

    public long getSQLTime() {
        return sqlTime;
    }

    public void setTraceReason(int traceReason) {
        this.traceReason = traceReason;
    }

    public int getTraceReason() {
        return traceReason;
    }

    /**
     * True when other outranks this profile: a stronger trace reason, or the same reason with a
     * longer duration.
     */
    public boolean isHighProfile(TransactionTraceProfile other) {
        if (other.traceReason != this.traceReason) {
            return other.traceReason > this.traceReason;
        }
        return other.duration > this.duration;
    }
}
