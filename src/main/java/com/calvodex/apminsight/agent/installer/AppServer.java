package com.calvodex.apminsight.agent.installer;

/**
 * Application servers the command line can recognise and install the agent into. UNKNOWN stands
 * for anything not recognised; it has no installer.
 */
public enum AppServer {
    UNKNOWN("Unknown") {
        @Override
        public AppServerInstaller getInstaller(String serverPath) {
            throw new UnsupportedOperationException("No installer for an unidentified application server");
        }
    },
    TOMCAT("Tomcat") {
        @Override
        public AppServerInstaller getInstaller(String serverPath) {
            return new TomcatInstaller(serverPath);
        }
    };

    private final String serverName;

    AppServer(String serverName) {
        this.serverName = serverName;
    }

    /**
     * The display name, e.g. "Tomcat" in "Found Tomcat server at provided path".
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * The installer for the server whose home directory is serverPath.
     */
    public abstract AppServerInstaller getInstaller(String serverPath);
}
