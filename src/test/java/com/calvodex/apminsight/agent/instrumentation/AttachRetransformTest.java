/*
 * Runs testapp.AnnotatedJob once with no agent present, then attaches the agent in this JVM
 * through agentmain with Byte Buddy's Instrumentation. It waits for the agent instance and the
 * apminsight-Main-Starter thread, registers the default context and runs the job again. The second
 * run's tree must match the one expected under -javaagent, which shows that already loaded classes
 * were retransformed.
 */
package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The attach path (agentmain): classes loaded and run before the attach are traced after it. */
class AttachRetransformTest {

    @Test
    void classesLoadedBeforeTheAttachAreRetransformed() throws Exception {
        // Loading and running the class first means only retransformation can instrument it.
        testapp.AnnotatedJob.run();

        Path home = AgentTestSupport.writeHome(AgentTestSupport.defaultConf(AgentTestSupport.closedPortHost()));
        System.setProperty("apminsight.home", home.toString());
        System.setProperty("apminsight.cloud.metadata.host", "127.0.0.1:9");
        JavaAgent.agentmain(null, ByteBuddyAgent.install());
        assertTrue(AgentTestSupport.await(60000, () -> JavaAgent.getInstance() != null), "agent did not start; see " + home);
        // Waits up to 120 seconds for the starter thread to finish before registering and tracing.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("apminsight-Main-Starter")) {
                t.join(120000);
            }
        }
        AgentTestSupport.registerDefaultContext("attach-test");

        testapp.AnnotatedJob.run();
        // Takes the next recorded sequence, waiting up to 10 seconds, and renders it as indented
        // tracker lines.
        String tree = AgentTestSupport.tree(AgentTestSupport.nextSequence(10000));
        System.out.println(tree);
        assertTrue(tree.startsWith("BackgroundSeqRootTracker AnnotatedJob.run [APP CODE]\n"), tree);
        assertTrue(tree.contains("  StatementTracker "), tree);
        assertTrue(tree.contains("  DefaultTracker annotated-step [APP CODE]\n"), tree);
    }
}
