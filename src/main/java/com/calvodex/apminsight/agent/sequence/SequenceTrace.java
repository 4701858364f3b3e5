/*
 * Builds, in the constructor, one ordered map for a finished sequence and then only hands it out.
 * buildTrace first writes the root's fixed fields, then adds the CPU, memory, contextual metrics,
 * custom params, errors and tracker counts sections only when each has data. The tracker tree
 * comes last: getTrackerTree walks the root depth first through child and sibling links, and all
 * calls share one identity set of trackers already visited.
 */
package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.apminsight.agent.trackers.AbstractRootTracker;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The trace of one finished sequence. It is built at once, on the sequence processor thread, as
 * a tree of Maps and Lists ready for the JSON writer, so it keeps no reference to the header or
 * its trackers.
 */
public class SequenceTrace {

    private final int traceReason;
    private final String contextName;
    /**
     * toMap returns this map itself, not a copy, so a caller that changes it changes this trace.
     */
    private final Map<String, Object> trace;

    public SequenceTrace(SequenceHeader sh, int traceReason) {
        this.traceReason = traceReason;
        this.contextName = sh.getContextName();
        // The map is built once here, so changes to the header after construction never reach it.
        this.trace = buildTrace(sh, traceReason);
    }

    public int getTraceReason() {
        return traceReason;
    }

    public String getContextName() {
        return contextName;
    }

    public Map<String, Object> toMap() {
        return trace;
    }

    /**
     * Expects a non-null root that is an AbstractTracker; otherwise the cast below throws
     * ClassCastException.
     */
    private static Map<String, Object> buildTrace(SequenceHeader sh, int traceReason) {
        RootTracker rootTracker = sh.getRootTracker();
        AbstractTracker root = (AbstractTracker) rootTracker;

        // A LinkedHashMap keeps keys in the order they are put, so the root fields come out in the
        // order written here.
        Map<String, Object> trace = new LinkedHashMap<>();
        trace.put("namespace", rootTracker.getSequenceNameSpace());
        trace.put("start_time", root.getStartTime());
        trace.put("duration", root.getDuration());
        trace.put("trace_reason", traceReason);
        trace.put("trace_id", rootTracker.getTraceID());
        trace.put("thread_id", sh.getSequenceThreadId());
        trace.put("thread_name", sh.getSequenceThreadName());
        // -1 means not recorded.
        if (sh.getSeqCpuTimeInNanoSec() >= 0) {
            trace.put("cpu_time_ns", sh.getSeqCpuTimeInNanoSec());
        }
        if (sh.getSeqMemoryAllocInBytes() >= 0) {
            trace.put("memory_alloc_bytes", sh.getSeqMemoryAllocInBytes());
        }
        if (rootTracker instanceof AbstractRootTracker) {
            Map<String, Object> contextualMetrics = ((AbstractRootTracker) rootTracker).getContextualMetrics();
            if (contextualMetrics != null && !contextualMetrics.isEmpty()) {
                // Copied into a new map rather than kept as the tracker's own map.
                trace.put("contextual_metrics", new LinkedHashMap<>(contextualMetrics));
            }
        }
        Map<String, List<String>> customParams = sh.getCustomParams();
        if (customParams != null && !customParams.isEmpty()) {
            Map<String, Object> params = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : customParams.entrySet()) {
                params.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            trace.put("custom_params", params);
        }
        // getErrors gives an empty list for a null bag, so "errors" is left out both when there is
        // no bag and when the bag is empty.
        List<Object> errors = getErrors(sh.getErrorRecords());
        if (!errors.isEmpty()) {
            trace.put("errors", errors);
        }
        int[] trackersCount = sh.getTrackersCount();
        if (trackersCount != null) {
            // Boxed into a list in array order, so {3, 1, 2} becomes [3, 1, 2].
            List<Object> counts = new ArrayList<>(trackersCount.length);
            for (int count : trackersCount) {
                counts.add(count);
            }
            trace.put("trackers_count", counts);
        }
        // An identity set, so distinct trackers that are equal() are still both walked; the one
        // set spans the whole tree.
        Set<AbstractTracker> visited = Collections.newSetFromMap(new IdentityHashMap<AbstractTracker, Boolean>());
        trace.put("tracker", getTrackerTree(root, visited));
        return trace;
    }

    /**
     * Iterating a SequenceBag walks a snapshot, so records added meanwhile are not seen.
     */
    private static List<Object> getErrors(Iterable<ErrorRecord> errorRecords) {
        List<Object> errors = new ArrayList<>();
        if (errorRecords == null) {
            return errors;
        }
        for (ErrorRecord record : errorRecords) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("time", record.getTime());
            error.put("message", record.getMessage());
            ErrorThrowable throwable = record.getErrorThrowable();
            if (throwable != null) {
                error.put("exception_class", throwable.getClassName());
                error.put("exception_message", throwable.getMessage());
                String[] stackTrace = throwable.getStackTrace();
                if (stackTrace != null) {
                    error.put("stacktrace", new ArrayList<>(Arrays.asList(stackTrace)));
                }
            }
            errors.add(error);
        }
        return errors;
    }

    /**
     * The tracker with its children. A tracker met twice (a looped link) ends that branch.
     */
    private static Map<String, Object> getTrackerTree(AbstractTracker tracker, Set<AbstractTracker> visited) {
        // Marked before the children are walked, so a link that leads back to this tracker or to
        // any tracker walked earlier ends there.
        visited.add(tracker);
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("signature", tracker.getTrackerSignature());
        if (tracker.getPointcutProperties() != null) {
            // String.valueOf turns a null component into the text "null" rather than failing.
            node.put("component", String.valueOf(tracker.getPointcutProperties().getComponent()));
        }
        node.put("start_time", tracker.getStartTime());
        node.put("duration", tracker.getDuration());
        if (tracker.isErroneous()) {
            node.put("error", true);
            Throwable cause = tracker.getErrorCause();
            if (cause != null) {
                node.put("exception_class", cause.getClass().getName());
            }
        }
        // getMoreData is handed a fresh map; a null or empty result puts no "more_data" key.
        Map<String, Object> moreData = tracker.getMoreData(new LinkedHashMap<String, Object>());
        if (moreData != null && !moreData.isEmpty()) {
            node.put("more_data", moreData);
        }
        List<Object> children = new ArrayList<>();
        // Children are the first child and then its sibling chain; the loop stops at the first
        // tracker already visited, so the rest of that chain is dropped too: for child A, sibling
        // B, then A again, only A and B appear.
        for (AbstractTracker child = tracker.child; child != null && !visited.contains(child); child = child.sibling) {
            children.add(getTrackerTree(child, visited));
        }
        // A leaf gets no "children" key at all rather than an empty list.
        if (!children.isEmpty()) {
            node.put("children", children);
        }
        return node;
    }
}
