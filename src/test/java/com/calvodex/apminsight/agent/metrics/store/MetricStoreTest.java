/*
 * Sets both the metric bucket and the trace store to two entries, then checks each limit and what
 * passes it.
 */
package com.calvodex.apminsight.agent.metrics.store;

import com.calvodex.apminsight.agent.metric.TraceReason;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceTrace;
import com.calvodex.apminsight.agent.sequence.SequenceTraceStore;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class MetricStoreTest {

    @Test
    void storesHoldTheirConfiguredNumberOfEntriesAndKeepFillingThoseTheyHold() throws Exception {
        Map<String, String> conf = AgentTestSupport.defaultConf(AgentTestSupport.closedPortHost());
        conf.put("metricstore.metric.bucket.size", "2");
        conf.put("transaction.tracestore.size", "2");
        AgentTestSupport.startAgent(conf);
        AgentTestSupport.registerDefaultContext("store-test");

        MetricStore store = new MetricStore();
        // Bucket size 2: a and b fill the apdex entries, so c still gets usable metric data but is
        // not kept, and findApdexMetric finds nothing for it.
        Metric a = store.getMetric("", "web/a", "apdex", MetricType.APDEX, false);
        store.getMetric("", "web/b", "apdex", MetricType.APDEX, false);
        assertNotNull(store.getMetric("", "web/c", "apdex", MetricType.APDEX, false).getMetricData());
        assertNull(store.findApdexMetric("web/c"));
        // A name the store holds returns the same Metric object on later calls.
        assertSame(a, store.getMetric("", "web/a", "apdex", MetricType.APDEX, false));
        assertSame(a, store.findApdexMetric("web/a"));
        // With the last argument true, web/d is kept despite the full bucket.
        store.getMetric("", "web/d", "apdex", MetricType.APDEX, true);
        store.getMetric("", "", "db/find/all/shop", MetricType.RESPONSETIME, false); // each type has its own limit
        // a, b, d and the response-time metric make 4; c is the only one left out.
        assertEquals(4, store.getAllMetrics().size());

        testapp.AnnotatedJob.run();
        SequenceHeader header = AgentTestSupport.nextSequence(10000);
        int slow = TraceReason.SEQUENCE_HIGH_RESPONSETIME.getValue();
        // Store size 2: t0 and t1 are held and t2 finds no room.
        SequenceTraceStore.constructTraceAndPut("t0", header, slow);
        SequenceTraceStore.constructTraceAndPut("t1", header, slow);
        SequenceTraceStore.constructTraceAndPut("t2", header, slow);
        // t0 now carries the exception reason and still comes first in the removed list.
        SequenceTraceStore.replace("t0", new SequenceTrace(header, TraceReason.POINTCUT_EXPERIENCED_EXCEPTION.getValue()));
        // The trailing true admits the synthetic trace past the limit, giving three traces in all.
        SequenceTraceStore.constructTraceAndPut("synthetic", header, TraceReason.SYNTHETIC_MONITORING_TRACE.getValue(), true);
        List<SequenceTrace> traces = SequenceTraceStore.removeAllTraces();
        assertEquals(3, traces.size());
        assertEquals(TraceReason.POINTCUT_EXPERIENCED_EXCEPTION.getValue(), traces.get(0).getTraceReason());
        // removeAllTraces empties the store, so even t1, which was held, is gone afterwards.
        assertNull(SequenceTraceStore.get("t1"));
    }
}
