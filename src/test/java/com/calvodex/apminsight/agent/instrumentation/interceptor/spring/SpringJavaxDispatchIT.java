/*
 * Runs the javax web stack in a second JVM. The test builds a class path from its own classes plus
 * every jar in javax-app beside the agent jar, writes an agent home, and launches this class's
 * main with -javaagent. main sends /hello/42 and /boom, takes two finished sequences and prints
 * one SEQ line each with name, status, user parameter and errors. The parent reads all output,
 * waits for the child to exit and looks for the two expected lines.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.spring;

import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The javax DispatcherServlet (Spring 5.3 on Tomcat 9) with the agent jar: the test class path holds
 * the jakarta stack, so the app runs in a JVM of its own (main below) on the jars the build copied
 * to javax-app, and prints the sequences it finished.
 */
class SpringJavaxDispatchIT {

    @Test
    void javaxRequestsBecomeWebTransactions() throws Exception {
        // agent.jar is a system property; the javax jars are listed from the javax-app directory
        // beside it.
        File agentJar = new File(System.getProperty("agent.jar"));
        File[] javaxJars = new File(agentJar.getParentFile(), "javax-app").listFiles();
        // The first entry is where this test class was loaded from, so main and the test support
        // classes are found in the child.
        StringBuilder cp = new StringBuilder(new File(SpringJavaxDispatchIT.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        for (File jar : javaxJars) {
            cp.append(File.pathSeparator).append(jar);
        }
        Path home = AgentTestSupport.writeHome(AgentTestSupport.defaultConf(AgentTestSupport.closedPortHost()));
        // redirectErrorStream merges stderr into the single stream read below.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-javaagent:" + agentJar,
                "-Dapminsight.home=" + home, "-Dapminsight.cloud.metadata.host=127.0.0.1:9",
                "-cp", cp.toString(), SpringJavaxDispatchIT.class.getName()).redirectErrorStream(true).start();
        // All output is read until the stream closes before waitFor, so a full pipe cannot stall
        // the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // Echoed so a failing run shows the child's log.
        System.out.println(out);
        assertTrue(out.contains("SEQ web//hello/{n} 200 [u42] []\n"), out);
        assertTrue(out.contains("SEQ web//boom 500 null [java.lang.IllegalStateException: boom]\n"), out);
    }

    /** Runs in the child JVM, started with -javaagent. */
    public static void main(String[] args) throws Exception {
        AgentTestSupport.registerDefaultContext("javax-test");
        int port = testapp.SpringMvcApp.start();
        for (String path : new String[]{"/hello/42", "/boom"}) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            // Reading the response code completes the request; the body is not needed.
            c.getResponseCode();
            c.disconnect();
        }
        for (int i = 0; i < 2; i++) {
            SequenceHeader h = AgentTestSupport.nextSequence(10000);
            WebSeqRootTracker root = (WebSeqRootTracker) h.getRootTracker();
            List<String> errors = new ArrayList<>();
            for (ErrorRecord r : h.getErrorRecords()) {
                errors.add(r.getErrorThrowable().getClassName() + ": " + r.getErrorThrowable().getMessage());
            }
            // A missing params map prints null, which the expected /boom line contains where
            // /hello has [u42].
            System.out.print("SEQ " + root.getSequenceNameSpace() + " " + root.getHttpRespCode() + " "
                    + (h.getCustomParams() == null ? null : h.getCustomParams().get("user")) + " " + errors + "\n");
        }
        // exit ends the JVM even while the server's threads are still running.
        System.exit(0);
    }
}
