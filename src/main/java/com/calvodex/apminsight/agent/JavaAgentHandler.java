package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.tracing.TrackerService;

/**
 * Receives the entry and exit calls of instrumented methods (through the bootstrap bridge) and
 * hands them to the TrackerService. Nothing is traced on the agent's own threads, whose names
 * start with "apminsight", nor while agent code of this thread is already running, so
 * instrumented classes the agent itself uses are not traced. No agent error reaches the
 * application, and the application's own exception is never swallowed: the instrumented code
 * rethrows it after onMethodError returns. The bridge calls the exit methods only with a token.
 */
public class JavaAgentHandler {

    private static final String AGENT_THREAD_PREFIX = "apminsight";

    private static final ThreadLocal<boolean[]> IN_AGENT_CODE = new ThreadLocal<boolean[]>() {
        @Override
        protected boolean[] initialValue() {
            return new boolean[1];
        }
    };

    private final TrackerService trackerService;

    /**
     * The agent config is not read here.
     */
    public JavaAgentHandler(JavaAgentConfig agentConfig, TrackerService trackerService) {
        this.trackerService = trackerService;
    }

    public Object onMethodEnter(int methodId, String className, String methodName, Object thisObj, Object[] args) {
        boolean[] inAgentCode = IN_AGENT_CODE.get();
        if (inAgentCode[0]) {
            return null;
        }
        inAgentCode[0] = true;
        try {
            if (Thread.currentThread().getName().startsWith(AGENT_THREAD_PREFIX)) {
                return null;
            }
            return trackerService.enter(methodId, className, methodName, thisObj, args);
        } catch (Throwable th) {
            return null;
        } finally {
            inAgentCode[0] = false;
        }
    }

    public void onMethodExit(Object token, int opcode, Object returnValue) {
        boolean[] inAgentCode = IN_AGENT_CODE.get();
        if (inAgentCode[0]) {
            return;
        }
        inAgentCode[0] = true;
        try {
            trackerService.exit(token, opcode, returnValue);
        } catch (Throwable th) {
            // an agent error never reaches the application
        } finally {
            inAgentCode[0] = false;
        }
    }

    public void onMethodError(Object token, Throwable th) {
        boolean[] inAgentCode = IN_AGENT_CODE.get();
        if (inAgentCode[0]) {
            return;
        }
        inAgentCode[0] = true;
        try {
            trackerService.exitWithError(token, th);
        } catch (Throwable t) {
            // an agent error never reaches the application
        } finally {
            inAgentCode[0] = false;
        }
    }
}
