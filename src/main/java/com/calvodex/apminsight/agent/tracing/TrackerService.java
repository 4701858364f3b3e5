package com.calvodex.apminsight.agent.tracing;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens and closes the trackers of instrumented methods. The transformer registers, for every
 * instrumented method, the definitions that matched it under an int id that the woven code passes
 * back on entry. On entry each definition may give a tracker, which the thread's sequence space
 * attaches; on exit the attached trackers are quit in reverse order and handed back to the space.
 * An error in tracker code drops that tracker and never reaches the application.
 */
public class TrackerService {

    private static final Object REGISTRY_LOCK = new Object();
    /**
     * Key: class name, method name, descriptor and the matched definitions (compared by
     * identity), so a class woven again with the same definitions reuses its ids.
     */
    private static final Map<List<Object>, Integer> METHOD_IDS = new HashMap<List<Object>, Integer>();
    private static volatile TracingInterceptorDefinition[][] methodDefinitions = new TracingInterceptorDefinition[256][];
    private static int methodCount = 0;

    /**
     * Returns the id under which the woven method passes its matched definitions back.
     */
    public static int registerMethod(String className, String methodName, String methodDesc, List<TracingInterceptorDefinition> definitions) {
        List<Object> key = new ArrayList<Object>(definitions.size() + 3);
        key.add(className);
        key.add(methodName);
        key.add(methodDesc);
        key.addAll(definitions);
        synchronized (REGISTRY_LOCK) {
            Integer id = METHOD_IDS.get(key);
            if (id != null) {
                return id;
            }
            TracingInterceptorDefinition[][] table = methodDefinitions;
            if (methodCount == table.length) {
                table = Arrays.copyOf(table, table.length * 2);
            }
            table[methodCount] = definitions.toArray(new TracingInterceptorDefinition[definitions.size()]);
            methodDefinitions = table;
            METHOD_IDS.put(key, methodCount);
            return methodCount++;
        }
    }

    private static TracingInterceptorDefinition[] getDefinitions(int methodId) {
        TracingInterceptorDefinition[][] table = methodDefinitions;
        return methodId >= 0 && methodId < table.length ? table[methodId] : null;
    }

    /**
     * Asks each matched definition for a tracker and attaches it. Returns null when nothing was
     * attached, the tracker when there is one, or an array of trackers in entry order.
     */
    public Object enter(int methodId, String className, String methodName, Object thisObj, Object[] args) {
        TracingInterceptorDefinition[] definitions = getDefinitions(methodId);
        if (definitions == null) {
            return null;
        }
        Tracker single = null;
        List<Tracker> several = null;
        for (TracingInterceptorDefinition definition : definitions) {
            Tracker t = null;
            try {
                t = definition.getTracker(className, methodName, thisObj, args);
                if (t != null) {
                    t = SequenceSpace.SEQUENCE_BOOK.get().transformTracker(t);
                    // An attached async call is watched until its completion arrives.
                    if (t instanceof CallerAsyncRootTracker) {
                        AsyncTracerService.getInstance().register((CallerAsyncRootTracker) t);
                    }
                }
            } catch (Throwable th) {
                JavaAgent.logger.log(Level.DEBUG, "Error while creating tracker of " + definition.getInterceptorName() + " for " + className + '.' + methodName, th);
                dropOnTrackerError(t);
                t = null;
            }
            if (t == null) {
                continue;
            }
            if (single == null && several == null) {
                single = t;
            } else {
                if (several == null) {
                    several = new ArrayList<Tracker>(definitions.length);
                    several.add(single);
                    single = null;
                }
                several.add(t);
            }
        }
        return several != null ? several.toArray(new Tracker[several.size()]) : single;
    }

    public void exit(Object token, int opcode, Object returnValue) {
        if (token instanceof Tracker) {
            quitNormally((Tracker) token, opcode, returnValue);
        } else if (token instanceof Tracker[]) {
            Tracker[] trackers = (Tracker[]) token;
            for (int i = trackers.length - 1; i >= 0; i--) {
                quitNormally(trackers[i], opcode, returnValue);
            }
        }
    }

    public void exitWithError(Object token, Throwable th) {
        if (token instanceof Tracker) {
            quitWithError((Tracker) token, th);
        } else if (token instanceof Tracker[]) {
            Tracker[] trackers = (Tracker[]) token;
            for (int i = trackers.length - 1; i >= 0; i--) {
                quitWithError(trackers[i], th);
            }
        }
    }

    private void quitNormally(Tracker t, int opcode, Object returnValue) {
        try {
            t.quit(opcode, returnValue);
        } catch (Throwable e) {
            JavaAgent.logger.log(Level.DEBUG, "Error while closing tracker " + t.getClass().getName(), e);
            dropOnTrackerError(t);
            return;
        }
        cleanAndUpdate(t);
    }

    /**
     * When the sequence's root ends by a throwable, the throwable is recorded on the sequence
     * before the root is handed back, because handing the root back closes the space.
     */
    private void quitWithError(Tracker t, Throwable th) {
        try {
            t.quit(th);
        } catch (Throwable e) {
            JavaAgent.logger.log(Level.DEBUG, "Error while closing tracker " + t.getClass().getName(), e);
            dropOnTrackerError(t);
            return;
        }
        try {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            if (seqSpace.isActiveTransaction() && seqSpace.getRootTracker() == t) {
                seqSpace.markSequenceAsErr(th);
            }
        } catch (Throwable e) {
            JavaAgent.logger.log(Level.DEBUG, "Error while recording the exception on the sequence", e);
        }
        cleanAndUpdate(t);
    }

    private void cleanAndUpdate(Tracker t) {
        try {
            SequenceSpace.SEQUENCE_BOOK.get().cleanAndUpdate(t);
        } catch (Throwable e) {
            JavaAgent.logger.log(Level.DEBUG, "Error while updating the sequence for tracker " + t.getClass().getName(), e);
        }
    }

    private void dropOnTrackerError(Tracker t) {
        if (t == null) {
            return;
        }
        try {
            SequenceSpace.SEQUENCE_BOOK.get().cleanAndUpdateOnTrackerError(t);
        } catch (Throwable e) {
            JavaAgent.logger.log(Level.DEBUG, "Error while dropping tracker " + t.getClass().getName(), e);
        }
    }
}
