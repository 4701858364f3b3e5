package com.calvodex.apminsight.agent.trackers;

/**
 * A unit of tracked work. The instrumented code ends it with one of the two quit calls: the
 * normal return (opcode is the JVM return opcode, the value boxed, null for void) or the thrown
 * exception.
 */
public interface Tracker {

    boolean isExternalTracker();

    boolean isErroneous();

    void quit(int opcode, Object returnValue);

    void quit(Throwable th);
}
