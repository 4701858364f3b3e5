package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.config.AbstractSequenceConfig;
import com.calvodex.apminsight.agent.config.ApplicationConfig;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.trackers.AbstractRootTracker;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.trackers.db.AbstractDBTracker;

import java.util.List;
import java.util.Map;

/**
 * The record of one finished sequence, filled by the sequence space when the root closes and read
 * by the sequence processors. Identity equality is kept on purpose: distinct headers never merge.
 */
public class SequenceHeader {

    /**
     * -1 means not recorded.
     */
    private long seqCpuTimeInNanoSec = -1;
    private long seqMemoryAllocInBytes = -1;
    private String unnormalizedSeqNameSpace;
    private SequenceType sequenceType;
    private ApplicationConfig applicationConfig;
    private SequenceBag<ErrorRecord> errorRecords;
    private RootTracker rootTracker;
    private long sequenceThreadId;
    private String sequenceThreadName;
    private AbstractDBTracker recentDelayedSql;
    /**
     * {normal, external, DB} tracker counts.
     */
    private int[] trackersCount;
    private Map<String, List<String>> customParams;
    private List<CallerAsyncRootTracker> asyncTrackerBag;
    private String contextName;

    public long getSeqCpuTimeInNanoSec() {
        return seqCpuTimeInNanoSec;
    }

    public void setSeqCpuTimeInNanoSec(long seqCpuTimeInNanoSec) {
        this.seqCpuTimeInNanoSec = seqCpuTimeInNanoSec;
    }

    public long getSeqMemoryAllocInBytes() {
        return seqMemoryAllocInBytes;
    }

    public void setSeqMemoryAllocInBytes(long seqMemoryAllocInBytes) {
        this.seqMemoryAllocInBytes = seqMemoryAllocInBytes;
    }

    /**
     * The root's namespace as it was when the sequence closed, before normalizeSequenceData.
     */
    public String getUnnormalizedSeqNameSpace() {
        return unnormalizedSeqNameSpace;
    }

    public void setUnnormalizedSeqNameSpace(String unnormalizedSeqNameSpace) {
        this.unnormalizedSeqNameSpace = unnormalizedSeqNameSpace;
    }

    public SequenceType getSequenceType() {
        return sequenceType;
    }

    public void setSequenceType(SequenceType sequenceType) {
        this.sequenceType = sequenceType;
    }

    public ApplicationConfig getApplicationConfig() {
        return applicationConfig;
    }

    public void setApplicationConfig(ApplicationConfig applicationConfig) {
        this.applicationConfig = applicationConfig;
    }

    public SequenceBag<ErrorRecord> getErrorRecords() {
        return errorRecords;
    }

    public void setErrorRecords(SequenceBag<ErrorRecord> errorRecords) {
        this.errorRecords = errorRecords;
    }

    public RootTracker getRootTracker() {
        return rootTracker;
    }

    public void setRootTracker(RootTracker rootTracker) {
        this.rootTracker = rootTracker;
    }

    public long getSequenceThreadId() {
        return sequenceThreadId;
    }

    public void setSequenceThreadId(long sequenceThreadId) {
        this.sequenceThreadId = sequenceThreadId;
    }

    public String getSequenceThreadName() {
        return sequenceThreadName;
    }

    public void setSequenceThreadName(String sequenceThreadName) {
        this.sequenceThreadName = sequenceThreadName;
    }

    /**
     * Non-null when an SQL execution in this sequence crossed the SQL trace threshold.
     */
    public AbstractDBTracker getRecentDelayedSql() {
        return recentDelayedSql;
    }

    public void setRecentDelayedSql(AbstractDBTracker recentDelayedSql) {
        this.recentDelayedSql = recentDelayedSql;
    }

    public int[] getTrackersCount() {
        return trackersCount;
    }

    public void setTrackersCount(int[] trackersCount) {
        this.trackersCount = trackersCount;
    }

    /**
     * The sum of the normal, external and DB tracker counts.
     */
    public int getTotalTrackersCount() {
        int total = 0;
        if (trackersCount != null) {
            for (int count : trackersCount) {
                total += count;
            }
        }
        return total;
    }

    /**
     * May be null when no custom parameter was added.
     */
    public Map<String, List<String>> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, List<String>> customParams) {
        this.customParams = customParams;
    }

    /**
     * The caller async trackers of the sequence, or null. getAsyncTrackersList reads the same list.
     */
    public void setAsyncTrackerBag(List<CallerAsyncRootTracker> asyncTrackerBag) {
        this.asyncTrackerBag = asyncTrackerBag;
    }

    public List<CallerAsyncRootTracker> getAsyncTrackersList() {
        return asyncTrackerBag;
    }

    /**
     * An async sequence has caller async trackers to wait for.
     */
    public boolean isAsyncSequence() {
        return asyncTrackerBag != null && !asyncTrackerBag.isEmpty();
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    /**
     * The web or background sequence config, by the sequence type.
     */
    public AbstractSequenceConfig getSequenceConfig() {
        return sequenceType == SequenceType.WEB_HTTP ? applicationConfig.getWebSeqConfig() : applicationConfig.getBackgroundSeqConfig();
    }

    /**
     * True when the root failed or an error was recorded during the sequence.
     */
    public boolean isSequenceErroneous() {
        return rootTracker.isErroneous() || (errorRecords != null && errorRecords.size() > 0);
    }

    /**
     * Lets the root's duration run up to maxEndtime, the latest end (epoch ms) of the sequence's
     * async work, when that is later than the root's own end.
     */
    public void addAsyncTimeToTotalTime(long maxEndtime) {
        ((AbstractRootTracker) rootTracker).extendDurationTo(maxEndtime);
    }

    /**
     * Applies the transaction merge patterns to the root's sequence name, and with it to the
     * namespace.
     */
    public void normalizeSequenceData() {
        String seqName = rootTracker.getSequenceName();
        String mergedName = SequenceNameChanger.getMergedName(seqName);
        if (mergedName != null && !mergedName.equals(seqName)) {
            ((AbstractRootTracker) rootTracker).setCustomSequenceName(mergedName);
        }
    }
}
