package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentHandler;
import com.calvodex.apminsight.agent.bootstrap.AgentBridge;
import com.calvodex.apminsight.agent.bootstrap.AgentDispatcher;

/**
 * Connects the bootstrap bridge to the agent's handler. This class must only be loaded once the
 * bridge classes are on the bootstrap class path, so that its supertype resolves to the bootstrap
 * copy that instrumented code calls.
 */
final class BridgeDispatcher extends AgentDispatcher {

    private BridgeDispatcher() {
    }

    static void install() {
        AgentBridge.dispatcher = new BridgeDispatcher();
    }

    /**
     * Instrumented code stays in place after the agent stops; without a dispatcher it runs
     * untraced.
     */
    static void uninstall() {
        AgentBridge.dispatcher = null;
    }

    @Override
    public Object enter(int methodId, String className, String methodName, Object thisObj, Object[] args) {
        JavaAgentHandler handler = JavaAgent.getHandler();
        return handler == null ? null : handler.onMethodEnter(methodId, className, methodName, thisObj, args);
    }

    @Override
    public void exit(Object token, int opcode, Object returnValue) {
        JavaAgentHandler handler = JavaAgent.getHandler();
        if (handler != null) {
            handler.onMethodExit(token, opcode, returnValue);
        }
    }

    @Override
    public void exitWithError(Object token, Throwable th) {
        JavaAgentHandler handler = JavaAgent.getHandler();
        if (handler != null) {
            handler.onMethodError(token, th);
        }
    }
}
