package com.calvodex.apminsight.agent.service;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.memoryleaks.config.AutomaticLeakDetection;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import com.calvodex.apminsight.agent.testsupport.CollectorStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The collector's commands, each placed in the stand-in's next answer, as the agent acts on them
 * after registration, and the JVM metrics sent every polling minute. The on-demand tasks run one
 * at a time, so the minute-long thread profile comes after the others.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CollectorCommandsTest {

    /**
     * Shared by every test and closed after all of them.
     */
    private static CollectorStandIn collector;
    private static ContextInfo context;

    @BeforeAll
    static void startAgent() throws Exception {
        collector = CollectorStandIn.start();
        Map<String, String> conf = AgentTestSupport.defaultConf(collector.url());
        // Data caching starts the services, the on-demand task handler among them, before registration.
        conf.put("data.retention", "true");
        // With an interval of 1, the last test expects a jvm_metrics request within its 90-second
        // wait.
        conf.put("jvm.polling.interval", "1");
        // The dump runs beside this thread, which may then be deep in the agent's logging: keep whole stacks.
        conf.put("thread.dump.maxdepth", "0");
        Path home = AgentTestSupport.writeHome(conf);
        // Defines one extension group, "threads", with two attributes; the last test checks that
        // name and exactly those attribute keys.
        Files.write(home.resolve("jmx_extensions.conf"), "threads=java.lang:type=Threading;ThreadCount,DaemonThreadCount\n".getBytes(StandardCharsets.UTF_8));
        AgentTestSupport.startAgent(home, null);
        // Registration gives the instance id "commands-test", which the thread dump test then
        // finds in the dump request's query.
        context = AgentTestSupport.registerAfterLicenceRefusal("commands-test");
    }

    @AfterAll
    static void stopCollector() {
        collector.close();
    }

    /** A send of the agent, whose answer carries the placed command. */
    private static void sendToCollector() throws Exception {
        JavaAgent.getInstance().getAgentService().sendDataToServer(context, "data", Collections.emptyMap());
    }

    private static Map<String, Object> awaitRequest(String operation, long timeoutMillis) throws Exception {
        // Returns the oldest matching request, so only the first test to cause an operation can
        // rely on this to see its own request.
        assertTrue(AgentTestSupport.await(timeoutMillis, () -> !collector.requests(operation).isEmpty()), "no " + operation + " reached the collector");
        return collector.requests(operation).get(0);
    }

    @Test
    @Order(1)
    void threadDumpAnswersItsAction() throws Exception {
        // The action id placed here must come back in the dump request's query.
        collector.placeNext("{\"generate.thread.dump\":true,\"action.id\":\"dump-1\"}");
        sendToCollector();
        Map<String, Object> dump = awaitRequest("thread_dump", 20000);
        assertEquals("dump-1", ((Map<?, ?>) dump.get("query")).get("action.id"));
        assertEquals("commands-test", ((Map<?, ?>) dump.get("query")).get("instance_id"));
        String text = (String) ((Map<?, ?>) dump.get("body")).get("thread.dump");
        // The dump must include this test thread's header, with its name and id, and a frame
        // inside this very method.
        assertTrue(text.contains("\"" + Thread.currentThread().getName() + "\" Id=" + Thread.currentThread().getId()), text);
        assertTrue(text.contains(CollectorCommandsTest.class.getName() + ".threadDumpAnswersItsAction("), text);
    }

    @Test
    @Order(2)
    void memoryLeakProfilingStartsAndStops() throws Exception {
        collector.placeNext("{\"memleak.profiling.start\":true,\"memleak.profiling.duration\":5,\"memleak.sampling.interval\":1}");
        sendToCollector();
        // Leak profiling is already active when the send returns, so the command is acted on
        // during the send.
        assertTrue(AutomaticLeakDetection.isActive());
        // This wait runs before the stop; the profile sent afterwards must hold at least two
        // samples.
        Thread.sleep(2200);
        collector.placeNext("{\"memleak.profiling.stop\":true}");
        sendToCollector();
        assertFalse(AutomaticLeakDetection.isActive());
        Map<?, ?> profile = (Map<?, ?>) awaitRequest("memleak_profile", 20000).get("body");
        // The reported capture duration is the requested 5, even though the stop came early.
        assertEquals(5L, profile.get("capture.duration"));
        List<?> samples = (List<?>) profile.get("samples");
        assertTrue(samples.size() >= 2, "samples: " + samples);
        assertTrue(((Number) ((Map<?, ?>) samples.get(0)).get("heap.used")).longValue() > 0);
    }

    @Test
    @Order(3)
    void onDemandThreadProfileSendsTheTopStacks() throws Exception {
        // Keeps a thread busy so that its stack appears in the samples; it is stopped in finally
        // so that a failed assertion does not leave it running.
        testapp.BusyJob busy = testapp.BusyJob.start();
        try {
            // The duration is in minutes: one is the shortest profile.
            collector.placeNext("{\"thread.profile.duration\":1,\"n_value\":5}");
            sendToCollector();
            Map<?, ?> profile = (Map<?, ?>) awaitRequest("thread_profile", 120000).get("body");
            assertEquals(true, profile.get("ondemand"));
            List<?> stacks = (List<?>) profile.get("stacks");
            // n_value 5 caps the number of stacks sent, and at least one is required.
            assertTrue(!stacks.isEmpty() && stacks.size() <= 5, "stacks: " + stacks);
            assertTrue(stacks.toString().contains("testapp.BusyJob.run("), "stacks: " + stacks);
            // thread.sampling.interval is in milliseconds: hundreds of samples in the minute.
            assertTrue(((Number) profile.get("samples.count")).intValue() > 100, "samples: " + profile.get("samples.count"));
        } finally {
            busy.stop();
        }
    }

    @Test
    @Order(4)
    void jvmAndJmxExtensionMetricsGoOutEachPollingMinute() throws Exception {
        // No command triggers these metrics; they follow the polling schedule, so this test waits
        // up to 90 seconds.
        Map<?, ?> metrics = (Map<?, ?>) awaitRequest("jvm_metrics", 90000).get("body");
        assertTrue(((Number) ((Map<?, ?>) metrics.get("jvm")).get("heap.used")).longValue() > 0, "metrics: " + metrics);
        // The first jmx entry is the group defined in jmx_extensions.conf.
        Map<?, ?> threads = (Map<?, ?>) ((List<?>) metrics.get("jmx")).get(0);
        assertEquals("threads", threads.get("name"));
        assertEquals(Set.of("ThreadCount", "DaemonThreadCount"), ((Map<?, ?>) threads.get("attributes")).keySet());
    }
}
