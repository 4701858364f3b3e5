package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.metric.TraceReason;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.sequence.process.SequenceProcessor;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A sequence's tracker limit and drop threshold, then the trace kept per transaction name as the
 * sequence processor takes the finished sequences (once it runs, it takes them all).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SequenceSpaceRulesTest {

    @BeforeAll
    static void start() throws Exception {
        Map<String, String> conf = AgentTestSupport.defaultConf(AgentTestSupport.closedPortHost());
        conf.put("sequence.bag.max.tracker", "3");
        conf.put("bgtransaction.tracker.drop.threshold", "20");
        conf.put("transaction.trace.threshold", "0.1");
        AgentTestSupport.startAgent(conf);
        AgentTestSupport.registerDefaultContext("sequence-test");
    }

    @Test
    @Order(1)
    void aSequenceAtItsTrackerLimitStaysArrestedWhenAShortTrackerIsDropped() throws Exception {
        // root, outer and quick reach the limit of 3; quick is then dropped as shorter than 20 ms.
        testapp.SequenceJob.nested();
        assertEquals("BackgroundSeqRootTracker SequenceJob.nested [APP CODE]\n"
                + "  DefaultTracker SequenceJob.outer [APP CODE]\n", AgentTestSupport.tree(AgentTestSupport.nextSequence(5000)));
    }

    @Test
    @Order(2)
    void aStrongerTraceReplacesTheKeptOneWithItsOwnReasonAndBecomesTheMeasure() throws Exception {
        WorkerThreadFactory.getInstance().newThread(new SequenceProcessor(), "sequence-processor").start();
        String name = "background/traced-job";
        testapp.SequenceJob.traced(150, false);
        assertTrue(AgentTestSupport.await(5000, () -> reason(name) == TraceReason.SEQUENCE_HIGH_RESPONSETIME.getValue()));
        try {
            testapp.SequenceJob.traced(30, true);
        } catch (IllegalStateException expected) {
            // the error is the trace's reason
        }
        assertTrue(AgentTestSupport.await(5000, () -> reason(name) == TraceReason.POINTCUT_EXPERIENCED_EXCEPTION.getValue()),
                "reason " + reason(name));
        // Slower than the first, but the error outranks it: no second trace is kept beside it.
        testapp.SequenceJob.traced(300, false);
        assertTrue(AgentTestSupport.await(5000, () -> count(name) == 3));
        Thread.sleep(500);
        List<SequenceTrace> traces = SequenceTraceStore.removeAllTraces();
        assertEquals(1, traces.size());
        assertEquals(TraceReason.POINTCUT_EXPERIENCED_EXCEPTION.getValue(), traces.get(0).getTraceReason());
    }

    private static int reason(String name) {
        SequenceTrace trace = SequenceTraceStore.get(name);
        return trace == null ? -1 : trace.getTraceReason();
    }

    private static int count(String name) {
        ResponseTimeMetric metric = (ResponseTimeMetric) MetricStoreController.getMetricStore().findBackgroundMetric(name).getMetricData();
        return metric.getCount() + metric.getErrorCount();
    }
}
