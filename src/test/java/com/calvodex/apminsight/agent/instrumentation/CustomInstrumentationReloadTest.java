/*
 * Starts the agent with no instrumentation.conf entry for testapp.ConfiguredJob and shows that a
 * call to work() gives no sequence. It then writes a line naming work and step under the JOBS
 * label and forces a config refresh. The next call must give a background sequence rooted at work
 * with step as its child, so the class, already loaded at the first call, has to be changed in
 * place.
 */
package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** instrumentation.conf written while the application runs: the config listener reloads it and the loaded class is retransformed. */
class CustomInstrumentationReloadTest {

    @Test
    void methodListedAtRuntimeIsTraced() throws Exception {
        Path home = AgentTestSupport.startAgent(AgentTestSupport.defaultConf(AgentTestSupport.closedPortHost()));
        AgentTestSupport.registerDefaultContext("reload-test");
        testapp.ConfiguredJob.work();
        // A one-second wait that returns nothing is how the test shows work() was not traced
        // before the conf line existed.
        assertNull(AgentTestSupport.nextSequence(1000));

        Files.writeString(home.resolve("instrumentation.conf"), "testapp/ConfiguredJob=work, step : JOBS\n");
        // refreshNow reloads at once, so the test does not depend on when the listener would
        // notice the new file.
        JavaAgent.getInstance().getAgentConfig().refreshNow();

        assertEquals(1, testapp.ConfiguredJob.work());
        SequenceHeader header = AgentTestSupport.nextSequence(10000);
        assertEquals("BackgroundSeqRootTracker ConfiguredJob.work [JOBS]\n  DefaultTracker ConfiguredJob.step [JOBS]\n", AgentTestSupport.tree(header));
    }
}
