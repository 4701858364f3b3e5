package com.calvodex.apminsight.agent.jvm;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.installer.AppServer;

/**
 * What the agent runs on: the host type (container or cloud) and the application server.
 */
public class EnvironmentIdentifier {

    private static volatile String hostType;

    /**
     * The host type from HostEnvIdentifier, worked out once and then cached, since each detection
     * may probe the cloud metadata endpoints. With cloud.detection.enabled=false nothing is probed
     * and the result is "". Never null.
     */
    public static String getHostType() {
        if (hostType == null) {
            synchronized (EnvironmentIdentifier.class) {
                if (hostType == null) {
                    String type = "";
                    JavaAgent agent = JavaAgent.getInstance();
                    if (agent == null || agent.getAgentConfig().isCloudDetectionEnabled()) {
                        type = HostEnvIdentifier.getHostType();
                    } else {
                        JavaAgent.logger.info("Cloud detection is disabled. Host type is not identified.");
                    }
                    hostType = type == null ? "" : type;
                }
            }
        }
        return hostType;
    }

    /**
     * The application server of this JVM. Tomcat is known by the catalina.home or catalina.base
     * system property its launch scripts set, or by its Bootstrap main class; anything else is
     * UNKNOWN.
     */
    public static AppServer getAppServer() {
        String command = System.getProperty("sun.java.command", "");
        if (System.getProperty("catalina.home") != null || System.getProperty("catalina.base") != null
                || command.startsWith("org.apache.catalina.startup.Bootstrap")) {
            return AppServer.TOMCAT;
        }
        return AppServer.UNKNOWN;
    }
}
