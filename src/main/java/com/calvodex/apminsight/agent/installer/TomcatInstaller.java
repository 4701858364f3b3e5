package com.calvodex.apminsight.agent.installer;

import com.calvodex.apminsight.agent.autoupgrade.AgentUpgrader;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Installs the agent into a Tomcat home. Tomcat's catalina.sh and catalina.bat run bin/setenv.sh
 * and bin/setenv.bat when they exist, and pass CATALINA_OPTS to the server JVM only (not to the
 * shutdown command), so the -javaagent option is added to CATALINA_OPTS in both files. A missing
 * file is created; a file already carrying the option is left unchanged.
 */
public class TomcatInstaller extends AppServerInstaller {

    // Byte-preserving for any existing content: only ASCII is searched and appended.
    private static final Charset CHARSET = Charset.forName("ISO-8859-1");

    public TomcatInstaller(String serverPath) {
        super(serverPath);
    }

    @Override
    public boolean installAgent(String agentDir) throws Exception {
        String javaAgentOption = "-javaagent:" + agentDir + "/" + AgentUpgrader.AGENT_FILE_NAME;
        File binDir = new File(serverPath, "bin");
        if (!binDir.isDirectory() && !binDir.mkdirs()) {
            JavaAgentUtil.print("\nUnable to create the directory " + binDir.getAbsolutePath());
            return false;
        }
        boolean unixDone = addOption(new File(binDir, "setenv.sh"), javaAgentOption, "\n",
                "#!/bin/sh",
                "CATALINA_OPTS=\"$CATALINA_OPTS " + javaAgentOption + "\"",
                "export CATALINA_OPTS");
        boolean windowsDone = addOption(new File(binDir, "setenv.bat"), javaAgentOption, "\r\n",
                "@echo off",
                "set \"CATALINA_OPTS=%CATALINA_OPTS% " + javaAgentOption + "\"");
        return unixDone && windowsDone;
    }

    /**
     * Appends the lines setting the option to the script, creating it with the header line when
     * it is missing. Returns true when the script carries the option afterwards.
     */
    private boolean addOption(File script, String javaAgentOption, String newLine, String header, String... lines) {
        try {
            StringBuilder toAppend = new StringBuilder();
            if (script.isFile()) {
                String content = new String(Files.readAllBytes(script.toPath()), CHARSET);
                if (content.contains(javaAgentOption)) {
                    JavaAgentUtil.print("\n" + script.getAbsolutePath() + " already sets " + javaAgentOption);
                    return true;
                }
                if (content.length() > 0 && !content.endsWith("\n")) {
                    toAppend.append(newLine);
                }
            } else {
                toAppend.append(header).append(newLine);
            }
            toAppend.append(newLine).append(script.getName().endsWith(".bat") ? "rem" : "#")
                    .append(" Loads the APM Insight Java agent").append(newLine);
            for (String line : lines) {
                toAppend.append(line).append(newLine);
            }
            OutputStream out = new FileOutputStream(script, true);
            try {
                out.write(toAppend.toString().getBytes(CHARSET));
            } finally {
                out.close();
            }
            JavaAgentUtil.print("\nAdded " + javaAgentOption + " to CATALINA_OPTS in " + script.getAbsolutePath());
            return true;
        } catch (IOException e) {
            JavaAgentUtil.print("\nUnable to update " + script.getAbsolutePath() + ": " + e);
            return false;
        }
    }
}
