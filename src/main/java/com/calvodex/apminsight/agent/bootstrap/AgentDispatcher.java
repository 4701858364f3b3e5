package com.calvodex.apminsight.agent.bootstrap;

/**
 * The receiver of the calls that instrumented methods make through AgentBridge. This type lives
 * on the bootstrap class path together with the bridge; the agent installs a subclass of it.
 */
public abstract class AgentDispatcher {

    /**
     * Called on entry; the returned token comes back on exit. null means nothing to finish.
     */
    public abstract Object enter(int methodId, String className, String methodName, Object thisObj, Object[] args);

    /**
     * Called on each normal return with the JVM return opcode and the boxed return value (null for
     * void).
     */
    public abstract void exit(Object token, int opcode, Object returnValue);

    /**
     * Called when the method ends by a throwable, which the instrumented code then rethrows.
     */
    public abstract void exitWithError(Object token, Throwable th);
}
