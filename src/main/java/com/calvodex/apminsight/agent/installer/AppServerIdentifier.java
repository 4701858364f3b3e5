package com.calvodex.apminsight.agent.installer;

import java.io.File;

/**
 * Recognises an application server from the files in its home directory. Only the given
 * directory is looked at, not its parents or children.
 */
public final class AppServerIdentifier {

    private AppServerIdentifier() {
    }

    /**
     * Returns TOMCAT when serverPath holds Tomcat's launcher script (bin/catalina.sh or
     * bin/catalina.bat) or its core library (lib/catalina.jar), otherwise UNKNOWN.
     */
    public static AppServer identify(String serverPath) {
        if (serverPath == null) {
            return AppServer.UNKNOWN;
        }
        File home = new File(serverPath);
        if (!home.isDirectory()) {
            return AppServer.UNKNOWN;
        }
        if (new File(home, "bin/catalina.sh").isFile() || new File(home, "bin/catalina.bat").isFile()
                || new File(home, "lib/catalina.jar").isFile()) {
            return AppServer.TOMCAT;
        }
        return AppServer.UNKNOWN;
    }
}
