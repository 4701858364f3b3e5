/*
 * Runs the agent against a local collector with data.retention on and sends two failing and two
 * passing requests to the Spring app. Once the metric store holds all four samples, it runs
 * MetricDataDispatcher by hand twice. The collector must get exactly one data request, carrying
 * both namespaces with their counts and the JDBC component, and one trace request whose /boom
 * traces come down to one, with the exception reason and its errors.
 */
package com.calvodex.apminsight.agent.metrics.data.transport;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.metric.TraceReason;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import com.calvodex.apminsight.agent.testsupport.CollectorStandIn;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SuppressWarnings("unchecked")
class MetricDataDispatcherTest {

    @Test
    void webRequestsWithSqlReachTheCollectorAsOneDataPayloadAndTheFailingOneAsATrace() throws Exception {
        try (CollectorStandIn collector = CollectorStandIn.start()) {
            Map<String, String> conf = AgentTestSupport.defaultConf(collector.url());
            conf.put("data.retention", "true");
            AgentTestSupport.startAgent(conf);
            // Registers the instance as dispatch-test, the id the data request's query must carry.
            AgentTestSupport.registerAfterLicenceRefusal("dispatch-test");
            int port = testapp.SpringMvcApp.start(testapp.SpringMvcApp.HelloController.class.getName());

            // The failing requests go first: once the last /health one is in the metrics, every
            // trace has been taken. /health runs a statement on H2.
            assertEquals(500, AgentTestSupport.httpGet(port, "/boom"));
            assertEquals(500, AgentTestSupport.httpGet(port, "/boom"));
            assertEquals(200, AgentTestSupport.httpGet(port, "/health"));
            assertEquals(200, AgentTestSupport.httpGet(port, "/health"));
            // samples() adds count and error count over all metrics, so 4 means each request has
            // been recorded, as a success or as an error.
            assertTrue(AgentTestSupport.await(10000, () -> samples() == 4));
            MetricDataDispatcher dispatcher = new MetricDataDispatcher(JavaAgent.getInstance());
            dispatcher.run();
            dispatcher.run(); // the first run took everything out: nothing more is sent

            List<Map<String, Object>> data = collector.requests("data");
            assertEquals(1, data.size());
            assertEquals("dispatch-test", ((Map<String, Object>) data.get(0).get("query")).get("instance_id"));
            List<Map<String, Object>> transactions = (List<Map<String, Object>>) ((Map<String, Object>) data.get(0).get("body")).get("transactions");
            Map<String, Object> health = find(transactions, "namespace", "/health");
            assertEquals(2L, health.get("count"));
            // total_time is the sum of both samples and max_time one of them, so total can never
            // be below max.
            assertTrue((Long) health.get("total_time") >= (Long) health.get("max_time"));
            assertEquals(2L, find((List<Map<String, Object>>) health.get("components"), "component", "JDBC").get("count"));
            Map<String, Object> boom = find(transactions, "namespace", "/boom");
            // The two /boom requests may land in count or error_count; only their sum is fixed.
            assertEquals(2L, (Long) boom.get("count") + (Long) boom.get("error_count"));

            List<Map<String, Object>> traceRequests = collector.requests("trace");
            assertEquals(1, traceRequests.size());
            List<Map<String, Object>> traces = (List<Map<String, Object>>) traceRequests.get(0).get("body");
            traces.removeIf(t -> !((String) t.get("namespace")).endsWith("/boom")); // a slow first /health may have one
            assertEquals(1, traces.size()); // one trace per transaction and interval
            Map<String, Object> trace = traces.get(0);
            // Numbers from the parsed body come as Long, hence the cast of the reason value.
            assertEquals((long) TraceReason.POINTCUT_EXPERIENCED_EXCEPTION.getValue(), trace.get("trace_reason"));
            assertFalse(((List<Object>) trace.get("errors")).isEmpty());
        }
    }


    /**
     * Casts each metric's data to ResponseTimeMetric, so every metric in the store here must be of
     * that kind.
     */
    static int samples() {
        int count = 0;
        for (Metric m : MetricStoreController.getMetricStore().getAllMetrics()) {
            count += ((ResponseTimeMetric) m.getMetricData()).getCount() + ((ResponseTimeMetric) m.getMetricData()).getErrorCount();
        }
        return count;
    }

    /**
     * Matches by suffix so any namespace prefix is ignored; with no match assertNotNull(null)
     * fails the test with the whole list in the message, so a passing run never reaches the null
     * return.
     */
    static Map<String, Object> find(List<Map<String, Object>> entries, String key, String suffix) {
        for (Map<String, Object> entry : entries) {
            if (String.valueOf(entry.get(key)).endsWith(suffix)) {
                return entry;
            }
        }
        assertNotNull(null, "no entry with " + key + " ending in " + suffix + " in " + entries);
        return null;
    }
}
