/*
 * Starts the agent with /health in transaction.skip.listening, then runs testapp.SpringMvcApp on
 * embedded Tomcat with two controllers and sends real HTTP requests. Port is shared by all tests
 * through the static field, and each test reads the finished sequences back with nextSequence,
 * expecting them in request order. The tests check each web transaction's name, status code, user
 * parameter and errors, that a skipped path leaves no sequence and no transaction thread, the
 * request-URL naming switch, and that a forward inside a request is counted once in the apdex
 * metric.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.spring;

import com.calvodex.apminsight.agent.config.WebSequenceConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.service.profiler.TransactionProfilerService;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Embedded Tomcat 10.1 + Spring 6 DispatcherServlet (jakarta), traced through the real interceptor. */
class SpringDispatcherTrackingTest {

    private static int port;

    @BeforeAll
    static void start() throws Exception {
        Map<String, String> conf = AgentTestSupport.defaultConf(AgentTestSupport.closedPortHost());
        conf.put("transaction.skip.listening", "/health");
        AgentTestSupport.startAgent(conf);
        AgentTestSupport.registerDefaultContext("spring-test");
        // Controller class names to register, comma separated.
        port = testapp.SpringMvcApp.start("testapp.SpringMvcApp$HelloController,testapp.ForwardController");
    }


    @Test
    void eachRequestIsOneWebTransactionWithItsStatusAndError() throws Exception {
        assertEquals(200, AgentTestSupport.httpGet(port, "/hello/42"));
        assertEquals(500, AgentTestSupport.httpGet(port, "/boom"));
        assertEquals(200, AgentTestSupport.httpGet(port, "/health"));

        SequenceHeader ok = AgentTestSupport.nextSequence(5000);
        WebSeqRootTracker root = (WebSeqRootTracker) ok.getRootTracker();
        // The numeric segment 42 becomes {n}, so every /hello/<id> shares one name; the double
        // slash is an empty host part before the path, as the request-URL test shows.
        assertEquals("web//hello/{n}", root.getSequenceNameSpace());
        assertEquals(200, root.getHttpRespCode());
        // Custom params map a key to a list of values; u42 is the user value recorded for request
        // 42.
        assertEquals(List.of("u42"), ok.getCustomParams().get("user"));
        assertEquals(0, ok.getErrorRecords().size());

        SequenceHeader failed = AgentTestSupport.nextSequence(5000);
        root = (WebSeqRootTracker) failed.getRootTracker();
        assertEquals("web//boom", root.getSequenceNameSpace());
        // The container answers 500 once the exception has left doDispatch.
        assertEquals(500, root.getHttpRespCode());
        assertTrue(failed.isSequenceErroneous());
        // Reported by processHandlerException, triggerAfterCompletion and the exit of doDispatch:
        // one error.
        List<ErrorRecord> errors = new java.util.ArrayList<>();
        // The records are copied into a list only to count and index them.
        failed.getErrorRecords().forEach(errors::add);
        assertEquals(1, errors.size());
        assertEquals(IllegalStateException.class.getName(), errors.get(0).getErrorThrowable().getClassName());
        assertEquals("boom", errors.get(0).getErrorThrowable().getMessage());

        // /health is in transaction.skip.listening: not tracked, even with a JDBC call inside, and
        // its thread no longer counts as running a transaction.
        assertNull(AgentTestSupport.nextSequence(1500));
        assertEquals(Collections.emptySet(), TransactionProfilerService.getTxnThreadIds());
    }

    @Test
    void aNameFromTheRequestUrlJoinsHostAndPathWithOneSlash() throws Exception {
        // Changes the default context's web config while the app runs; init with the key true
        // switches names to the request URL.
        WebSequenceConfig config = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getWebSeqConfig();
        config.init(Map.<String, Object>of("webtransaction.naming.use.requesturl", "true"));
        try {
            assertEquals(200, AgentTestSupport.httpGet(port, "/hello/7"));
            assertEquals("web/127.0.0.1:" + port + "/hello/{n}", AgentTestSupport.nextSequence(5000).getRootTracker().getSequenceNameSpace());
        } finally {
            // Restored in finally so the other tests keep the empty-host names even if the
            // assertion fails.
            config.init(Map.<String, Object>of("webtransaction.naming.use.requesturl", "false"));
        }
    }

    @Test
    void aForwardInsideTheRequestIsCountedOnce() throws Exception {
        assertEquals(200, AgentTestSupport.httpGet(port, "/forward"));
        SequenceHeader h = AgentTestSupport.nextSequence(5000);
        AbstractTracker root = (AbstractTracker) h.getRootTracker();
        assertEquals("web//forward", h.getRootTracker().getSequenceNameSpace());
        // The root's child is doDispatch, although the forward dispatches again inside the same
        // request.
        assertEquals("DispatcherServlet.doDispatch", root.child.getTrackerSignature());
        ApdexMetric metric = new ApdexMetric();
        // Root and child feed one ApdexMetric; a count of 1 means the child adds no sample of its
        // own, so the forward is not counted twice.
        root.generateMetric(h, root.child.getDuration(), metric);
        root.child.generateMetric(h, 0, metric);
        assertEquals(1, metric.getCount());
    }
}
