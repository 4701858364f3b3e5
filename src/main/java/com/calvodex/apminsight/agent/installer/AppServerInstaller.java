package com.calvodex.apminsight.agent.installer;

/**
 * Adds the agent to one application server's JVM startup options.
 */
public abstract class AppServerInstaller {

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
