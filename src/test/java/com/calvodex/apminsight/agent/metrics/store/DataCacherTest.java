/*
 * Starts the agent against a collector, then closes it, so dispatching a /health metric fails and
 * the agent flags cached data. A new collector is started on the same port; the next dispatch, of
 * a /hello metric, is answered, after which the cached data follows. The collector must see
 * exactly two data requests, the fresh one first and the cached one second, the cache flag must
 * clear, nothing may be resent after a pause, and the cache dispatch thread must have stopped.
 */
package com.calvodex.apminsight.agent.metrics.store;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.metrics.data.transport.MetricDataDispatcher;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import com.calvodex.apminsight.agent.testsupport.CollectorStandIn;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SuppressWarnings("unchecked")
class DataCacherTest {

    @Test
    void dataGatheredWhileTheCollectorIsAwayIsSentOnceItAnswersAgain() throws Exception {
        try (CollectorStandIn collector = CollectorStandIn.start()) {
            // Keeps only the digits after the last colon, so the second collector listens where
            // the agent already sends.
            String collectorPort = collector.url().substring(collector.url().lastIndexOf(':') + 1);
            Map<String, String> conf = AgentTestSupport.defaultConf(collector.url());
            conf.put("data.retention", "true");
            AgentTestSupport.startAgent(conf);
            AgentTestSupport.registerAfterLicenceRefusal("cache-test");
            int port = testapp.SpringMvcApp.start(testapp.SpringMvcApp.HelloController.class.getName());
            // Closed before any request, so the first dispatch finds nothing listening.
            collector.close();

            assertEquals(200, AgentTestSupport.httpGet(port, "/health"));
            assertTrue(AgentTestSupport.await(10000, () -> !MetricStoreController.getMetricStore().isEmpty()));
            // Runs a dispatch at once; with no collector the send fails and the data goes to the
            // cache, which the flag below shows.
            new MetricDataDispatcher(JavaAgent.getInstance()).run();
            assertTrue(JavaAgent.getInstance().getAgentService().cachedDataExists);

            try (CollectorStandIn back = CollectorStandIn.start("--port", collectorPort)) {
                // The next answered send starts the cache dispatch.
                assertEquals(200, AgentTestSupport.httpGet(port, "/hello/2"));
                assertTrue(AgentTestSupport.await(10000, () -> !MetricStoreController.getMetricStore().isEmpty()));
                new MetricDataDispatcher(JavaAgent.getInstance()).run();
                assertTrue(AgentTestSupport.await(10000, () -> back.requests("data").size() == 2));
                assertTrue(AgentTestSupport.await(5000, () -> !JavaAgent.getInstance().getAgentService().cachedDataExists));
                List<Map<String, Object>> data = back.requests("data");
                assertEquals("cache-test", ((Map<String, Object>) data.get(1).get("query")).get("instance_id"));
                // Request 0 holds the fresh /hello data and request 1 the cached /health data: new
                // data goes out before the cache.
                assertTrue(namespaces(data.get(0)).endsWith("/hello/{n}"));
                assertTrue(namespaces(data.get(1)).endsWith("/health"));
                // The pause gives a repeated cache send time to arrive before the count is checked
                // again.
                Thread.sleep(500);
                assertEquals(2, back.requests("data").size()); // sent once
                assertFalse(DataCacher.getInstance().isDispatchThreadRunning());
            }
        }
    }

    /**
     * Joins every transaction namespace of one request into one string, so endsWith checks the
     * last one.
     */
    static String namespaces(Map<String, Object> request) {
        StringBuilder names = new StringBuilder();
        for (Map<String, Object> t : (List<Map<String, Object>>) ((Map<String, Object>) request.get("body")).get("transactions")) {
            names.append(t.get("namespace"));
        }
        return names.toString();
    }

}
