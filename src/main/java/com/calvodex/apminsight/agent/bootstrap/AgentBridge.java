package com.calvodex.apminsight.agent.bootstrap;

/**
 * The only class instrumented code calls. It is loaded from the bootstrap class path so that
 * classes of every loader (bootstrap, platform, application and server loaders) can link to it.
 * It refers to no other agent class: it forwards to the installed dispatcher and does nothing
 * while none is installed. No agent error ever leaves these methods.
 */
public final class AgentBridge {

    public static volatile AgentDispatcher dispatcher;

    /** What woven methods without parameters pass as their arguments. */
    public static final Object[] NO_ARGS = new Object[0];

    private AgentBridge() {
    }

    public static Object enter(int methodId, String className, String methodName, Object thisObj, Object[] args) {
        AgentDispatcher d = dispatcher;
        if (d == null) {
            return null;
        }
        try {
            return d.enter(methodId, className, methodName, thisObj, args);
        } catch (Throwable th) {
            return null;
        }
    }

    public static void exit(Object token, int opcode, Object returnValue) {
        AgentDispatcher d = dispatcher;
        if (token == null || d == null) {
            return;
        }
        try {
            d.exit(token, opcode, returnValue);
        } catch (Throwable th) {
            // ignored: the application's call goes on
        }
    }

    public static void exitWithError(Object token, Throwable th) {
        AgentDispatcher d = dispatcher;
        if (token == null || d == null) {
            return;
        }
        try {
            d.exitWithError(token, th);
        } catch (Throwable t) {
            // ignored: the caller rethrows the application's throwable
        }
    }
}
