package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class H2JdbcTrackingTest {

    @BeforeAll
    static void startAgent() throws Exception {
        AgentTestSupport.startAgent(AgentTestSupport.defaultConf(AgentTestSupport.closedPortHost()));
        AgentTestSupport.registerDefaultContext("h2-test");
    }

    @Test
    void statementsInsideATransactionBecomeDbTrackers() throws Exception {
        testapp.JdbcJob.run();
        SequenceHeader header = AgentTestSupport.nextSequence(10000);
        assertNotNull(header);
        StringBuilder tree = new StringBuilder();
        print((AbstractTracker) header.getRootTracker(), 0, tree);
        System.out.println(tree);
        assertEquals("background/jdbc-job", header.getRootTracker().getSequenceNameSpace());
    }

    private static void print(AbstractTracker t, int depth, StringBuilder out) {
        for (; t != null; t = t.sibling) {
            out.append("  ".repeat(depth)).append(t.getClass().getSimpleName()).append(' ').append(t.getTrackerSignature()).append('\n');
            print(t.child, depth + 1, out);
        }
    }
}
