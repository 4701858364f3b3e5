package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.config.AbstractSequenceConfig;
import com.calvodex.apminsight.agent.config.AgentDebugModeConfig;
import com.calvodex.apminsight.agent.config.ApplicationConfig;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.config.KeyTransactionUtil;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.jvm.monitor.ThreadMxBeanUtil;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.sequence.process.AsyncSequenceProcessor;
import com.calvodex.apminsight.agent.service.profiler.TransactionProfilerService;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.apminsight.agent.tracing.exception.PointcutErrorRecord;
import com.calvodex.apminsight.agent.trackers.AbstractRootTracker;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.LoopTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.VoidTracker;
import com.calvodex.apminsight.agent.trackers.db.AbstractDBTracker;
import com.calvodex.apminsight.agent.trackers.db.QueryHolder;
import com.calvodex.apminsight.agent.trackers.micronaut.MicronautNettyTracker;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * One instance per thread via SEQUENCE_BOOK. Trackers form a tree through child and sibling links.
 * While a tracker is open, its sibling points back to its predecessor: the previous sibling, or
 * the parent if it is the first child. Closing a tracker clears that back-link.
 */
public final class SequenceSpace implements JavaAgentConstants {

    public static final ThreadLocal<SequenceSpace> SEQUENCE_BOOK = new ThreadLocal<SequenceSpace>() {
        @Override
        protected SequenceSpace initialValue() {
            return new SequenceSpace();
        }
    };

    private RootTracker tRoot;
    private AbstractTracker tOpen, tClosed;
    private int tCount = 0;
    public byte listenBlockFlag = -1; // -1: open; 0: listening; 1: discarded; 2: only non-plain trackers attached;
                                        // 3: no further trackers attached
    public boolean isShowMethodDesc;
    private QueryHolder queryHolder;
    private SequenceType seqType;
    private ContextInfo context;
    private ApplicationConfig appConfig;
    private AbstractSequenceConfig seqConfig;
    private SequenceBag<ErrorRecord> errorRecordBag;

    private Map<String, List<String>> customParams = null;
    private AbstractDBTracker recentDelayedSql;
    private long seqThreadTotalCpuTime = -1;
    private long seqThreadMemoryAlloc = -1;
    private int[] trackersCount = { 0, 0, 0 }; // Array index 0 => Normal tracker, 1 => external tracker, 2 => DB tracker

    private int iteratorTrackerCount = 0;
    private Integer trackerDropThreshold;
    private List<CallerAsyncRootTracker> asyncTrackerBag;
    private boolean bypassSampling;

    public Stack<LoopTracker> openLoopTracker = new Stack<>();

    private SequenceSpace() {

        // A placeholder root. While tClosed is this object, no real sequence has started.
        tRoot = createSentinalTracker();
        tClosed = (AbstractTracker) tRoot;
        tOpen = null;
        errorRecordBag = new SequenceBag<>(20);
    }

    public Tracker transformTracker(Tracker tracker) {

        if (tracker == null || (tracker instanceof VoidTracker)) {
            return tracker;
        }

        // Only a RootTracker may start a sequence. Any other first tracker closes the space and is
        // not tracked.
        if (tClosed == tRoot) {
            if (!(tracker instanceof RootTracker)) {
                closeSeqSpace();
                return null;
            }

            tRoot = (RootTracker) tracker;
            seqType = tRoot.getSequenceType();
            boolean isWebSeq = seqType == SequenceType.WEB_HTTP;
            context = isWebSeq ? ContextInfoManager.getInstance().getContextInfoOrDefault(((AbstractRootTracker) tRoot).getContextPath()) : ContextInfoManager.getInstance().getDefaultContextInfo();
            appConfig = KeyTransactionUtil.ifKeyTxnGetConfig(tRoot.getSequenceName());
            
            if(StringUtils.isEmptyString(JavaAgent.getInstance().agentConfig.getApplicationName())){
                // Closed like a refused first tracker, so the thread's next transaction starts afresh.
                closeSeqSpace();
                return null;
            }
            if (appConfig == null) {
                appConfig = context.getConfig();
            }
            this.isShowMethodDesc = appConfig.isShowMethodDesc; // we are caching this value as we are getting it for each Tracker
            seqConfig = isWebSeq ? appConfig.getWebSeqConfig() : appConfig.getBackgroundSeqConfig();
            updateDiscardFlag();

            recordSeqThreadTotalCpuTime();
            recordSeqThreadMemoryAlloc();
            // A per-namespace drop threshold overrides the sequence config value.
            this.trackerDropThreshold = JavaAgent.getInstance().getAgentConfig().getDropThreshold(tRoot.getSequenceNameSpace());
            this.trackerDropThreshold = trackerDropThreshold == null ? seqConfig.getTrackerDropTreshold() : trackerDropThreshold;
        }

        // Counts include trackers rejected below.
        int index = countIndex(tracker);
        trackersCount[index]++;
        // A discarded sequence (skipped by URL or name, sampled out, inactive context) takes no
        // tracker besides its root, so it is not passed on when the root closes.
        if(listenBlockFlag == 3 || (listenBlockFlag == 1 && tracker != tRoot)) {
            return null;
        }
        // With flag 2, plain trackers are rejected while external and DB trackers are still
        // attached.
        return listenBlockFlag == 2 && index == 0 ? null : attachTracker((DefaultTracker) tracker);
    }

    /*
     * Depends mainly on attributes listenBlockFlag, tOpen, tClosed in association with transformTracker(tracker) ...
     */
    private Tracker attachTracker(DefaultTracker tracker) {
        TransactionProfilerService.addTxnToProfiler(Thread.currentThread().getId());

        // Inside a loop, the loop tracker owns the child. The count is undone here because the
        // loop tracker accounts for it.
        if (!openLoopTracker.isEmpty()) {
            trackersCount[countIndex(tracker)]--;
            openLoopTracker.peek().transformChildTracker(tracker);
        } else {
            // After a close, the new tracker becomes the next sibling of the closed one. Otherwise
            // it becomes the first child of the open tracker.
            if (tClosed != null) {
                tracker.sibling = tClosed;
                tClosed.sibling = tracker;
                tOpen = tracker;
                tClosed = null;
            } else {
                // A re-entered open tracker, or a child under a leaf, is refused and not added to
                // tCount.
                if (tracker.equals(tOpen) || tOpen.isLeafTracker()) {
                    return null;
                }
                tOpen.child = tracker;
                tracker.sibling = tOpen;
                tOpen = tracker;
            }
            tCount++;
        }

        checkAndArrestSequence();
        return tracker; // Attached the new tracker.
    }


    /*
     * Closes the given tracker. Trackers shorter than the drop threshold that are
     * not external, erroneous, async or loop trackers are dropped; when the root
     * tracker closes, the finished sequence is queued for processing.
     **/
    public void cleanAndUpdate(Tracker tracker) {

        if(tracker instanceof VoidTracker) {
            return;
        }

        // Erroneous async trackers are not collected.
        if(tracker instanceof CallerAsyncRootTracker && !tracker.isErroneous()) {
            if (asyncTrackerBag == null) {
                asyncTrackerBag = new ArrayList<CallerAsyncRootTracker>(20);
            }
            asyncTrackerBag.add((CallerAsyncRootTracker)tracker);
        }

        // While a loop is open, the close is delegated to the loop tracker, which pops it.
        if(!openLoopTracker.isEmpty()) {
            if (tracker == tRoot) {
                JavaAgent.logger.debug("Error rootTracker inside loop " + tRoot.getSequenceName() + " " + openLoopTracker.peek());
            }
            openLoopTracker.peek().cleanAndUpdate((AbstractTracker) tracker); //DO POP OPERATION
            return ;
        }

        // A non-traceable loop tracker is dropped together with its children.
        if (tracker instanceof LoopTracker && !((LoopTracker) tracker).isTraceable()) {
            ((LoopTracker) tracker).child = null;
            dropTracker((AbstractTracker) tracker);
            return;
        }
        if (tracker instanceof MicronautNettyTracker) {
            if (!((MicronautNettyTracker) tracker).isTrackingComplete()) {
                dropTracker((AbstractTracker) tracker);
                return;
            }
        }

        AbstractTracker t = (AbstractTracker) tracker;
        tracker = null;

        /*
         * READ THIS BEFORE CHANGING SOMETHING IN THIS METHOD!!!!! Here it is
         * assumed that the first tracker created is RootTracker and it cannot be
         * dropped. This block handles DB trackers only: if the leaf tracker under a
         * DB tracker is of the same class, the leaf takes the DB tracker's place in
         * the hierarchy; otherwise the DB tracker's children are discarded.
         */
        if( t instanceof AbstractDBTracker ) {
            AbstractTracker leafTracker = AbstractTracker.getLeafTracker(t);
            // The same-class leaf is spliced into t's slot through t's back-link. That link is
            // either the previous sibling's sibling link or the parent's child link.
            if( leafTracker != t && t.getClass().equals(leafTracker.getClass())) {
                if( t.sibling.sibling == t ) {
                    t.sibling.sibling = leafTracker;
                } else {
                    t.sibling.child = leafTracker;
                }
                leafTracker.sibling = t.sibling;
                t = leafTracker;
                tCount--;
                trackersCount[2] -= 1;
            } else {
                t.child = null;
            }
        }

        /* Closing hierarchy of tracker according to response time */
        if( t!= tRoot && t.getDuration() < trackerDropThreshold && !t.isExternalTracker() && !t.isErroneous() && !(t instanceof CallerAsyncRootTracker) && !(t instanceof LoopTracker)) {
            dropTracker(t);
            return;
        }

        tClosed = t;
        t.sibling=null; // Must be done; Else it will be considered as Root Tracker in ctrXp event.
        tOpen=null;

        if (t == tRoot) { // Sequence completed
            // A discarded sequence (flag 1) holds only its root and is not passed on; an arrested
            // one (flags 2 and 3) is.
            boolean pass = (listenBlockFlag < 1 || tCount > 1);
            if (seqType == SequenceType.BACKGROUND) {
                //Add to executor only if thread spawns child thread or tracked tasks over child threads
                pass = pass && (tRoot.isExternalTracker() || asyncTrackerBag != null || tCount > 1);
            }
            if (pass) {
                SequenceHeader seqHeader = new SequenceHeader();
                // -1 means nothing was recorded at start. The stored start value is replaced by
                // the delta: a start of 5,000,000 and an end of 12,000,000 give 7,000,000 ns.
                if(seqThreadTotalCpuTime != -1) {
                    long initalTotalCpuTime = seqThreadTotalCpuTime;
                    if(recordSeqThreadTotalCpuTime() != -1){    //Checking return value to ensure a value was recorded
                        seqThreadTotalCpuTime = seqThreadTotalCpuTime - initalTotalCpuTime;
                        seqHeader.setSeqCpuTimeInNanoSec(seqThreadTotalCpuTime);
                    }
                }

                if(seqThreadMemoryAlloc != -1) {
                    long initalTotalMemoryAlloc = seqThreadMemoryAlloc;
                    if(recordSeqThreadMemoryAlloc() != -1){ //Checking return value to ensure a value was recorded
                        seqHeader.setSeqMemoryAllocInBytes(seqThreadMemoryAlloc - initalTotalMemoryAlloc);
                    }
                }
                Thread currThread = Thread.currentThread();
                seqHeader.setUnnormalizedSeqNameSpace(tRoot.getSequenceNameSpace());
                seqHeader.setSequenceType(seqType);
                seqHeader.setApplicationConfig(appConfig);
                seqHeader.setErrorRecords(errorRecordBag);
                seqHeader.setRootTracker(tRoot);
                seqHeader.setSequenceThreadId(currThread.getId());
                seqHeader.setSequenceThreadName(currThread.getName());
                seqHeader.setRecentDelayedSql(recentDelayedSql);
                seqHeader.setTrackersCount(trackersCount);
                seqHeader.setCustomParams(customParams);
                seqHeader.setAsyncTrackerBag(asyncTrackerBag);
                seqHeader.setContextName(seqType == SequenceType.WEB_HTTP ? ((AbstractRootTracker) tRoot).getContextPath() : context.getContextName());
                // Async sequences go to AsyncSequenceProcessor, all others to SequenceHeaderQueue.
                pass = seqHeader.isAsyncSequence() ? AsyncSequenceProcessor.addToQueue(seqHeader) : SequenceHeaderQueue.add(seqHeader);
            }
            // Runs whether or not the sequence was queued.
            closeSeqSpace();
        }
    }


    public void cleanAndUpdateOnTrackerError(Tracker tracker) {
        if (tracker instanceof VoidTracker) {
            return;
        }
        dropTracker((AbstractTracker) tracker);
    }

    /**
     * Dropping the root discards the whole sequence.
     */
    void dropTracker(AbstractTracker t) {
        if (t == tRoot) {
            closeSeqSpace();
            t = null;
            return;
        }
        int index = countIndex(t);

        // Walks the sibling chain of t's children to find the last one.
        AbstractTracker temp = t.child;
        AbstractTracker extClosed = null;
        while(temp != null) {
            extClosed = temp;
            temp = temp.sibling;
        }

        temp = null;
        AbstractTracker nominee=t.sibling;

        // t's back-link points to a previous sibling exactly when that sibling's sibling is t.
        // Otherwise it points to the parent.
        if (nominee.sibling == t) {
            // t's children take its place. The last child becomes the closed point so the next
            // tracker follows it.
            tClosed = t.child == null ? nominee : extClosed;
            nominee.sibling = t.child;

            t = null;
        } else {
            /**
             * THIS IS WHERE WE DIDNT HANDLE THE GROWTH OF A TRACKER HIERARCHY TO MORE THAN ONE CHILD;!!!!
             */

            tOpen = t.child == null ? nominee : extClosed;
            tClosed = t.child == null ? null : extClosed;
            nominee.child=t.child;

            t = null;
        }

        // A discarded (1) or arrested (2, 3) sequence keeps its flag; only an open one turns to
        // listening.
        if (listenBlockFlag < 1) {
            listenBlockFlag = 0;
        }
        tCount--;
        trackersCount[index] -= 1;
    }

    /**
     * An inactive context sets the flag first. The else-if chain then applies the first matching
     * rule, and sampling is consulted only when no earlier rule matched and sampling is not
     * bypassed.
     */
    protected void updateDiscardFlag() {
        if(context != null && !(context.isActive())) {
            listenBlockFlag = 1;
        }
        if(!seqConfig.isTrackingEnabled()) {
            listenBlockFlag = 1;
        }
        else if(SequenceFilterByUrl.isSkip(tRoot.getSequenceName()) || SequenceFilterByName.isSkip(tRoot.getSequenceName())) {
            listenBlockFlag = 1;
        }
        else if (JavaAgent.getInstance().getAgentConfig().isDebugModeEnabled() && AgentDebugModeConfig.isSkip(tRoot.getSequenceName())) {
            listenBlockFlag = 1;
        }
        else if(!bypassSampling) {
            updateDiscardFlagBySamplingFactor();
        }
    }

    private void updateDiscardFlagBySamplingFactor() {
        short samplingFactor = seqConfig.getSamplingFactor();
        String seqNameSpace = tRoot.getSequenceNameSpace();
        // A factor of 1 or less, or a missing metric, leaves the flag unchanged. With factor 5,
        // counts 0, 5, 10 and so on are listened, which is one sequence in five.
        if(samplingFactor > 1) {
            Metric metric = null;
            if (seqType == SequenceType.WEB_HTTP) {
                metric = MetricStoreController.getMetricStore().findApdexMetric(seqNameSpace);
            } else {
                metric = MetricStoreController.getMetricStore().findBackgroundMetric(seqNameSpace);
            }
            if (metric != null) {
                ResponseTimeMetric rtMetric = (ResponseTimeMetric) metric.getMetricData();
                if (rtMetric.actualCount.getAndIncrement() % samplingFactor == 0) {
                    listenBlockFlag = 0;
                    JavaAgent.logger.log(Level.TRACE, "Sequence: {} selected to be listened. sampling value used: {}", seqNameSpace, samplingFactor);
                } else {
                    listenBlockFlag = 1;
                    JavaAgent.logger.log(Level.DEBUG, "Sequence: {} DISCARDED based on sampling factor value: {}", seqNameSpace, samplingFactor);
                }
            }
        }
    }

    /**
     * Removing the ThreadLocal makes the next SEQUENCE_BOOK.get() on this thread build a fresh
     * space.
     */
    protected void closeSeqSpace() {
        tRoot = null;
        tOpen = null;
        tClosed = null;
        queryHolder = null;
        // A sequence that is dropped or not passed on also leaves the thread profiler's set.
        TransactionProfilerService.removeTxnFromProfiler(Thread.currentThread().getId());
        SEQUENCE_BOOK.remove();
        HandHoldingSpace.SPACE.get().close();
    }

    /**
     * Creates the query holder on first call and returns the same instance afterwards.
     */
    public QueryHolder getQueryHolder() {
        if (queryHolder == null) {
            queryHolder = new QueryHolder();
        }
        return queryHolder;
    }

    protected void checkAndArrestSequence() {
        // Iterator trackers raise tCount between attachments, so the limits are checked as reached
        // or passed. With a maximum of 500, the flag becomes 2 from 500 trackers and 3 from 1000.
        if( tCount >= JavaAgentConfig.maxTrackerInSeq && listenBlockFlag < 2 ) {
            listenBlockFlag = 2;
            JavaAgent.logger.debug("[SequenceSpace] Sequence: "+ tRoot.getSequenceNameSpace()+" is blocked to track further. Seq.instore tracker size: "+ JavaAgentConfig.maxTrackerInSeq);
        } else if(tCount >= 2*JavaAgentConfig.maxTrackerInSeq) {
            listenBlockFlag = 3;
        }
    }

    /**
     * The trackersCount index of the tracker's kind. The DB check comes first, so a DB tracker
     * that is also external is counted as DB.
     */
    public static int countIndex(Tracker tracker) {
        return tracker instanceof AbstractDBTracker ? 2 : tracker.isExternalTracker() ? 1 : 0;
    }

    private RootTracker createSentinalTracker() {
        return new AbstractRootTracker(null, null, null) {
            @Override
            public String getSequenceNameSpace() {
                return null;
            }

            @Override
            protected String assignSequenceName() {
                return null;
            }

            @Override
            public SequenceType getSequenceType() {
                return null;
            }

            @Override
            public String getContextPath() {
                return null;
            }
        };
    }

    public RootTracker getRootTracker() {
        return tRoot;
    }

    public SequenceBag<ErrorRecord> getLogRecordBag() {
        return errorRecordBag;
    }

    public int currentTrackersCount() {
        return tCount;
    }

    /**
     * index has the same meaning as in trackersCount. tCount also grows, so iterator trackers
     * count toward the arrest limits.
     */
    public void incrementIteratorTrackerCount(int index) {
        trackersCount[index]++;
        iteratorTrackerCount++;
        tCount++;
    }

    public int getIteratorTrackerCount(){
        return iteratorTrackerCount;
    }

    public Tracker getCurrentOpenTracker(){
        return tOpen;
    }

    /**
     * Returns the stored value, which stays -1 if never recorded.
     */
    private long recordSeqThreadTotalCpuTime(){
        if(seqConfig.isTransactionCpuTimeEnabled()){
            seqThreadTotalCpuTime = ThreadMxBeanUtil.getCurrThreadTotalCpuTimeInNanoSec();
        }
        return seqThreadTotalCpuTime;
    }

    private long recordSeqThreadMemoryAlloc(){
        if(seqConfig.isTransactionMemoryAllocEnabled()){
            seqThreadMemoryAlloc = ThreadMxBeanUtil.getCurrThreadAllocatedBytes();
        }
        return seqThreadMemoryAlloc;
    }

    public void markSequenceAsErr(Throwable th) {
        // String.matches needs the whole class name to match the exclude regex. A null throwable
        // is ignored.
        if(th == null || th.getClass().getName().matches(appConfig.excludeExceptionsRegex))
            return;
        ErrorRecord errorRecord = new PointcutErrorRecord(System.currentTimeMillis(), th.getMessage(),
                new ErrorThrowable(th));
        errorRecordBag.add(errorRecord);
    }

    public void setRecentDelayedSql(AbstractDBTracker abstractDBTracker){
        this.recentDelayedSql = abstractDBTracker;
    }

    /**
     * Adds a custom parameter value; at most 10 values are kept per key.
     */
    public void addCustomParameter(String key, String value){
        // Extra values beyond 10 for a key are ignored. Duplicate values are kept.
        if (customParams == null) {
            customParams = new HashMap<String,List<String>>();
        }
        List<String> values = customParams.get(key);

        if(values == null) {
            values = new ArrayList<String>();
            values.add(value);
            customParams.put(key, values);
        } else if(values.size() < 10){
            values.add(value);
        }
    }

    public void setTransactionName(String customTxnName){
        ((AbstractRootTracker)tRoot).setCustomSequenceName(customTxnName);
    }

    /**
     * Before a root tracker is accepted, this falls back to the default context config.
     */
    public ApplicationConfig getConfig() {
        return appConfig == null ? ContextInfoManager.getInstance().getDefaultContextInfo().getConfig() : appConfig;
    }

    public void setBypassSampling(boolean bypassSampling) {
        this.bypassSampling = bypassSampling;
    }
  
    /**
     * context is set only once a root tracker has been accepted.
     */
    public boolean isActiveTransaction() {
    	return (context != null);
    }

}
