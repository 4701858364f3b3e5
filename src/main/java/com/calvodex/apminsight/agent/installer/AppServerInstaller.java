package com.calvodex.apminsight.agent.installer;

/**
 * Adds the agent to one application server's JVM startup options.
 */
public abstract class AppServerInstaller {

    /** The agent jar's file name inside the agent directory. */
    static final String AGENT_JAR_NAME = "apminsight-javaagent.jar";

    protected final String serverPath;

    protected AppServerInstaller(String serverPath) {
        this.serverPath = serverPath;
    }

    /**
     * Makes the server load the agent from agentDir (forward slashes) on its next start. Returns
     * true when the server's startup options carry the agent afterwards.
     */
    public abstract boolean installAgent(String agentDir) throws Exception;
}
