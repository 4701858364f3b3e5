/*
 * Starts the Reactor Netty test app under the agent and checks that each request becomes one web
 * transaction with a normalized name. Requests to /health are excluded by configuration. The test
 * checks this by finding no third sequence.
 */
package com.calvodex.apminsight.agent.trackers.netty;

import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** A Reactor Netty HTTP server traced through NettyServerInterceptorDefinition. */
class NettyServerTrackingTest {

    private static int port;

    @BeforeAll
    static void start() throws Exception {
        Map<String, String> conf = AgentTestSupport.defaultConf(AgentTestSupport.closedPortHost());
        // Requests to /health are excluded from tracing, so only two of the three requests below
        // produce sequences.
        conf.put("transaction.skip.listening", "/health");
        AgentTestSupport.startAgent(conf);
        AgentTestSupport.registerDefaultContext("netty-test");
        // The app binds an ephemeral port, so the real port is read back from start and kept for
        // the requests.
        port = testapp.NettyApp.start();
    }


    @Test
    void eachRequestIsOneWebTransaction() throws Exception {
        assertEquals(200, AgentTestSupport.httpGet(port, "/items/42?color=red"));
        assertEquals(500, AgentTestSupport.httpGet(port, "/fail"));
        assertEquals(200, AgentTestSupport.httpGet(port, "/health"));

        // Sequences are read in request order. The numeric segment 42 becomes {n}, and the query
        // string is dropped.
        SequenceHeader ok = AgentTestSupport.nextSequence(5000);
        // The query string stays out of the name.
        assertEquals("web//items/{n}", ok.getRootTracker().getSequenceNameSpace());
        // The value added by CustomTracker.addParameter comes back as a list under the parameter
        // name.
        assertEquals(List.of("42"), ok.getCustomParams().get("item"));
        SequenceHeader failed = AgentTestSupport.nextSequence(5000);
        assertEquals("web//fail", failed.getRootTracker().getSequenceNameSpace());
        // A null after the shorter 1500 wait shows the /health request produced no sequence.
        assertNull(AgentTestSupport.nextSequence(1500));
    }
}
