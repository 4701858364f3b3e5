/*
 * Consumes finished sequence headers from SequenceHeaderQueue in a loop and turns each into
 * metrics and, when a reason exists, a stored trace. doProcessing drops headers with no root,
 * callee async roots, exporter mode, filtered HTTP status codes and scanner user agents. It then
 * picks the namespace the data is recorded under, walks the tracker tree through produceMetrics
 * and hands off to produceTrace. produceTrace uses getTraceReason and a shared profile map to
 * keep, replace or add a trace. currSequenceNameSpace, spanIdSet and txnTraceProfile are
 * per-instance scratch state reset for each header, so an instance serves one thread at a time.
 */
package com.calvodex.apminsight.agent.sequence.process;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.art.RawTransactionData;
import com.calvodex.apminsight.agent.art.processor.ARTQueue;
import com.calvodex.apminsight.agent.business.txn.BusinessTransactionRuleEvaluator;
import com.calvodex.apminsight.agent.config.AbstractSequenceConfig;
import com.calvodex.apminsight.agent.metric.TraceReason;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.apminsight.agent.metrics.store.MetricStore;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.sequence.ErrorRecordRegistry;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceHeaderQueue;
import com.calvodex.apminsight.agent.sequence.SequenceTrace;
import com.calvodex.apminsight.agent.sequence.SequenceTraceStore;
import com.calvodex.apminsight.agent.sequence.SequenceType;
import com.calvodex.apminsight.agent.sequence.TransactionTraceProfile;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.CalleeAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.apminsight.agent.trackers.api.CustomAPITracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;
import com.calvodex.apminsight.agent.util.LRUMap;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public class SequenceProcessor implements Runnable{

    private volatile boolean stopFlag = false;
    /**
     * Headers handled between one-second pauses; because run tests with a post-decrement, the
     * pause actually comes after every 121 headers.
     */
    private static final short REST_AFTER = 120;
    
    private String currSequenceNameSpace = null;
    private Set<Integer> spanIdSet = new HashSet<>();
    private TransactionTraceProfile txnTraceProfile = null;

    /**
     * Static and shared by every instance, yet run replaces it, so starting another processor
     * discards the profiles recorded so far.
     */
    private static LRUMap<String, TransactionTraceProfile> txnTraceProfileHolder = null;

    /**
     * Matched as substrings of the lowercased first User-Agent value, so "Mozilla/5.0 (compatible;
     * Nmap Scripting Engine)" is dropped through "nmap".
     */
    private List<String> userAgentsToIgnore = 
    		Arrays.asList("sqlmap", "nikto", "acunetix", "nessus","burpsuite", "nmap", "dirbuster", "zap", "w3af", "netsparker", "qualys", "arachni");

    
    @Override
    public void run() {

        JavaAgent.logger.info("SequenceProcessor " + Thread.currentThread().getName() + " started.");

        txnTraceProfileHolder = new LRUMap<String,TransactionTraceProfile>(150);

        short restAfter = REST_AFTER;
        
        // Any Throwable from one header is logged and the loop moves on; stopFlag is tested only
        // between headers.
        while(!stopFlag){
            try {
                doProcessing();
                if(restAfter-- == 0){
                    Thread.sleep(1000);
                    restAfter = REST_AFTER;                 
                }
            }catch(Throwable th){
                JavaAgent.logger.log(Level.WARN, "[SequenceProcessor]", th);
            }
        }
        JavaAgent.logger.info(Thread.currentThread().getName() + " quiting.");
    }

    private void doProcessing() throws Exception {

        SequenceHeader sh = SequenceHeaderQueue.take();

        RootTracker rootTracker = sh.getRootTracker();

        if(rootTracker != null) {
            // The error record is removed for every header with a root, including those dropped by
            // the checks below.
            ErrorRecordRegistry.getInstance().remove(rootTracker.getTraceID());
        }

        // Headers rooted in a callee async tracker produce nothing here, and no header does while
        // the data exporter is enabled.
        if(rootTracker == null || rootTracker instanceof CalleeAsyncRootTracker || JavaAgent.getInstance().getAgentConfig().isDataExporterEnabled()) {
            return;
        }

        if(rootTracker instanceof WebSeqRootTracker) {
            try {
                int statusCode = ((WebSeqRootTracker)rootTracker).getHttpRespCode();
                String statusCodeStr = String.valueOf(statusCode);
                
                String httpCodesToIgnore = sh.getApplicationConfig().getWebSeqConfig().getHTTPErrorsToIgnore();
                String httpCodesToTrack = sh.getApplicationConfig().getWebSeqConfig().getHTTPErrorsToTrack();
                
                // Only codes of 400 and up are filtered, by full-string regex: dropped if they
                // match the ignore pattern, or if a track pattern is set and they do not match it.
                // With ignore "404" and track "5\d\d", 404 and 403 are dropped and 500 is kept.
                if(statusCode >= 400 && (statusCodeStr.matches(httpCodesToIgnore) || (!StringUtils.isEmptyString(httpCodesToTrack) && !statusCodeStr.matches(httpCodesToTrack)))) {
                    return;
                }
                
                
                Map httpHeaders = ((WebSeqRootTracker)rootTracker).getRequestHttpHeaders();
            	if(httpHeaders != null) {
            		// Header values are read as lists, and only the first User-Agent value is
            		// checked.
            		List valuesList = (List)httpHeaders.get("User-Agent");
            		if(valuesList != null && !valuesList.isEmpty()) {
            			String userAgent = valuesList.get(0).toString().toLowerCase();
            			if(userAgentsToIgnore.stream().anyMatch(userAgent::contains)) {
            				JavaAgent.logger.debug("Dropping transaction {} with user agent: {}",sh.getUnnormalizedSeqNameSpace(),userAgent);
            				return;
            			}
            		}
            	}
            }
            catch (Exception e) {
                // Any failure here, including a cast failure on the header map, is logged and the
                // header is still processed.
                JavaAgent.logger.error("[Seq Processor] Error occurred while evaluating HTTP status code "+e.getMessage());
            }
        }
        
        try {
            // A failure is logged and processing continues with the data as it stands.
            sh.normalizeSequenceData();
        }
        catch(Throwable th){
            JavaAgent.logger.warn("[Seq Processor] Error occurred while normalizing sequence data "+th.getMessage());
        }
        
        BusinessTransactionRuleEvaluator evaluator = sh.getApplicationConfig().getBusinessTransactionRuleEvaluator();

        boolean isBusinessTxn =  evaluator.evaluate(sh);
        
        if(isBusinessTxn && !evaluator.isGroupingAllowed()){
            // Business transactions that may not be grouped keep their unnormalized name with the
            // type prefix, so each distinct name gets its own metric.
            currSequenceNameSpace = sh.getSequenceType().getSequenceNamespacePrefix() + rootTracker.getUnnormalizedSeqName();
        }
        else {
            currSequenceNameSpace = rootTracker.getSequenceNameSpace();
        }
        
        if(isBusinessTxn) {
            JavaAgent.logger.debug("Business txn identified. name: " + currSequenceNameSpace);
        }

        // A fresh profile per header; produceMetrics and the miscellaneous generator fill it
        // before getTraceReason reads it.
        txnTraceProfile = new TransactionTraceProfile();
        txnTraceProfile.setDuration(rootTracker.getDuration());

        boolean isWebSeq = sh.getSequenceType() == SequenceType.WEB_HTTP;
        if(isWebSeq && rootTracker instanceof WebSeqRootTracker)
            txnTraceProfile.setIsDistributedTrace(((WebSeqRootTracker)rootTracker).isDTHeaderPresent());

        // Cleared before the walk so span IDs from the previous header cannot end this walk early.
        spanIdSet.clear();

        MetricType metricType = isWebSeq ? MetricType.APDEX : MetricType.BACKGROUND;
        MetricStore metricStore = MetricStoreController.getMetricStore();
        // The data is cast to both ResponseTimeMetric and ComponentMetric below, so the store must
        // return data of both kinds for APDEX and BACKGROUND.
        Metric metric = metricStore.getMetric(sh.getContextName(), currSequenceNameSpace, metricType.getDisplayName(), metricType, false);
        ((ResponseTimeMetric)metric.getMetricData()).setContextName(sh.getContextName());
        ((ComponentMetric)metric.getMetricData()).markAsBusinessTxn(isBusinessTxn);
        
        produceMetrics((AbstractTracker) rootTracker, metric.getMetricData(), sh);
        SeqMiscellaneousMetricsGenerator.produceMetrics(sh, txnTraceProfile, metric.getMetricData());

        if(JavaAgent.getInstance().getAgentConfig().isARTEnabled() || sh.getApplicationConfig().isKeyTxnCaptureAllTraces()) {
            ARTQueue.getInstance().push(new RawTransactionData(sh));
        }

        // Background sequences with fewer than two trackers never reach trace production.
        if(sh.getSequenceType() != SequenceType.BACKGROUND || sh.getTotalTrackersCount() >= 2) {
            produceTrace(sh);
        }
    }

    /**
     * Walks one sibling chain, recursing into each child first, and returns the chain's summed
     * durations without caller async roots; the parent receives this as childDuration. A root
     * whose children are A (40 ms) and B (25 ms) gets 65.
     */
    int produceMetrics(AbstractTracker tracker, MetricData metricData,SequenceHeader sh){

        int siblingsDuration = 0;

        while(tracker != null){

            // A span ID whose hash was already seen ends the walk of this chain, so a tracker
            // graph that loops back cannot recurse without end.
            if(!spanIdSet.add(tracker.getSpanID().hashCode())){
                JavaAgent.logger.trace("Infinite loop detected. Fixing it. Txn: {}:{}",currSequenceNameSpace,tracker.getTrackerSignature());
                break;
            }

            int childDuration = produceMetrics(tracker.child, metricData,sh);
            tracker.generateMetric(sh ,childDuration, metricData);

            if(!(tracker instanceof CallerAsyncRootTracker)) {
                siblingsDuration += tracker.getDuration();
            }

            if(tracker.isExternalTracker()){
                txnTraceProfile.incrementExtCallCount();
            }

            if(tracker instanceof DatabaseTracker){
                txnTraceProfile.addSQLTime(tracker.getDuration());
            }

            // Clearing sibling ends the walk at an unfinished custom API tracker, and because the
            // tracker itself is changed, later walks of this tree stop there too.
            if(tracker instanceof CustomAPITracker && !((CustomAPITracker)tracker).isCompleted()) {
                tracker.sibling = null;
            }

            tracker = tracker.sibling;
        }
        return siblingsDuration;
    }

    public void produceTrace(SequenceHeader sh) {

        AbstractSequenceConfig config = sh.getSequenceConfig();

        if(!config.isSeqTraceEnabled()) {
            return;
        }

        // Computed only after produceMetrics has counted external calls into txnTraceProfile,
        // since that count is one of the reasons.
        int traceReason = getTraceReason(sh);

        txnTraceProfile.setTraceReason(traceReason);

        if(traceReason != 0) {

            ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();

            if(traceReason == TraceReason.SYNTHETIC_MONITORING_TRACE.getValue()){
                // Synthetic traces always get a random-suffixed key, so they never overwrite one
                // another or the namespace's main trace.
                SequenceTraceStore.constructTraceAndPut(currSequenceNameSpace + String.valueOf(threadLocalRandom.nextLong()), sh, traceReason,true);
            }
            else if(config.canTraceDuplicate()) {
                SequenceTraceStore.constructTraceAndPut(currSequenceNameSpace + String.valueOf(threadLocalRandom.nextLong()), sh, traceReason);
            }
            else {
                // When duplicates are not allowed, one trace per namespace is kept under the plain
                // key and chosen by comparing profiles.
                TransactionTraceProfile traceProfile = txnTraceProfileHolder.get(currSequenceNameSpace);

				/* Trace will be constructed only if profile of the txn doesnt exist */
                if(traceProfile == null) {
                    SequenceTraceStore.constructTraceAndPut(currSequenceNameSpace, sh, traceReason);
                    txnTraceProfileHolder.put(currSequenceNameSpace, txnTraceProfile);
                }
				/* Trace will be replaced for the corresponding txn if its profile is high profile than the existing one*/
                else if(traceProfile.isHighProfile(txnTraceProfile)){

                    // The new trace keeps its own reason, and its profile becomes the one later
                    // headers are compared with.
                    txnTraceProfileHolder.put(currSequenceNameSpace, txnTraceProfile);

                    SequenceTrace existingTrace = SequenceTraceStore.get(currSequenceNameSpace);

                    if(existingTrace == null) {
                        SequenceTraceStore.constructTraceAndPut(currSequenceNameSpace, sh, traceReason);
                    }
                    else{

                        SequenceTrace seqTrace = new SequenceTrace(sh,traceReason);

                        // The stored trace is replaced only when the new reason is not
                        // NEW_EXCEPTION and is numerically at least the stored one; otherwise both
                        // are kept, the new one under a random-suffixed key.
                        if(traceReason != TraceReason.NEW_EXCEPTION.getValue() && existingTrace.getTraceReason() <= traceReason) {
                            SequenceTraceStore.replace(currSequenceNameSpace, seqTrace);
                        }
                        else {
                           SequenceTraceStore.put(currSequenceNameSpace + String.valueOf(threadLocalRandom.nextLong()), seqTrace);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reasons are checked in a fixed order: synthetic key, error, distributed trace header,
     * delayed SQL, external calls over the limit, then duration over the threshold; 0 means no
     * trace. An erroneous request that was also slow gets POINTCUT_EXPERIENCED_EXCEPTION.
     */
    private int getTraceReason(SequenceHeader sh) {

        RootTracker rootTracker = sh.getRootTracker();

        if(rootTracker instanceof WebSeqRootTracker && ((WebSeqRootTracker)rootTracker).getSyntheticKey() != null) {
            return TraceReason.SYNTHETIC_MONITORING_TRACE.getValue();
        }
        else if(sh.isSequenceErroneous()) {
            return TraceReason.POINTCUT_EXPERIENCED_EXCEPTION.getValue();
        }
        else if(txnTraceProfile.isDistributedTrace()) {
            return TraceReason.DISTRIBUTED_TRACE_PRESENT.getValue();
        }
        else if(sh.getRecentDelayedSql() != null){
            return TraceReason.SQL_EXECUTION_DELAYED.getValue();
        }

        AbstractSequenceConfig config = sh.getSequenceConfig();

        if (txnTraceProfile.getExternalCallCount() > config.getTraceAfterExternalComponentCount()) {
            return TraceReason.HIGH_EXT_COMPONENT_THROUGHPUT.getValue();
        }
        else if (txnTraceProfile.getDuration() > config.getSeqTraceThreshold()) {
            return TraceReason.SEQUENCE_HIGH_RESPONSETIME.getValue();
        }
        return 0;
    }

    public void stop() {
        stopFlag = true;
        // The thread name logged is that of the caller, and the loop ends only after the header in
        // progress finishes.
        JavaAgent.logger.info("SequenceProcessor "+Thread.currentThread().getName()+" stopping.");
    }

    public static void clearTransactionTraceProfiles(){
        // Afterwards the next header of each namespace stores its trace as if it were the first.
        txnTraceProfileHolder.clear();
    }
}
