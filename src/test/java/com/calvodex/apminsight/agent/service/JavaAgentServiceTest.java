package com.calvodex.apminsight.agent.service;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import com.calvodex.apminsight.agent.testsupport.CollectorStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Behind registration: the collector's answers to the agent's sends (placed in the stand-in's next
 * answer) acted on through JavaAgentService.parseResponse and ResponseCodeHandler, and a changed
 * apminsight.conf reloaded through JavaAgentConfig.refreshNow.
 */
class JavaAgentServiceTest {

    private static CollectorStandIn collector;
    /**
     * The tests read apminsight.info here and append to apminsight.conf here.
     */
    private static Path home;
    private static ContextInfo context;

    @BeforeAll
    static void startAgent() throws Exception {
        collector = CollectorStandIn.start();
        home = AgentTestSupport.startAgent(AgentTestSupport.defaultConf(collector.url()));
        context = AgentTestSupport.registerAfterLicenceRefusal("service-test");
        config().agentVerified = true; // as init sets it after a successful connect
    }

    @AfterAll
    static void stopCollector() {
        collector.close();
    }

    private static JavaAgentConfig config() {
        return JavaAgent.getInstance().getAgentConfig();
    }

    /** A send of the agent, whose answer carries what was placed. */
    private static void send(String answer) throws Exception {
        collector.placeNext(answer);
        JavaAgent.getInstance().getAgentService().sendDataToServer(context, "data", Collections.emptyMap());
    }

    @Test
    void collectorAnswersChangeTheStateAndTheConfig() throws Exception {
        // Code 910 makes the context UNMANAGED, and the new state is also written to
        // apminsight.info in the agent home.
        send("{\"response-code\":910}");
        assertEquals(AgentState.UNMANAGED, context.getInstanceState());
        assertTrue(read(home.resolve("apminsight.info")).contains("agent.state=UNMANAGED"));
        List<Map<String, Object>> sent = collector.requests("data");
        // The last recorded data request is the send just made, and it carries the registered
        // instance id.
        assertEquals("service-test", ((Map<?, ?>) sent.get(sent.size() - 1).get("query")).get("instance_id"));

        // agent_specific_info wins over custom_config_info for the same key.
        send("{\"response-code\":911,\"custom_config_info\":{\"thread.profiling.interval\":\"1234\",\"transaction.trace.threshold\":\"7\"},"
                + "\"agent_specific_info\":{\"thread.profiling.interval\":\"4321\"}}");
        assertEquals(AgentState.MANAGED, context.getInstanceState());
        // 4321 comes from agent_specific_info and wins over the 1234 from custom_config_info.
        assertEquals(4321, config().getThreadProfilingInterval());
        // The threshold "7" from the answer reads back as 7000f, so the value is scaled by 1000;
        // the SQL threshold "5" below becomes 5000f the same way.
        assertEquals(7000f, context.getConfig().getWebSeqConfig().getSeqTraceThreshold());
    }

    @Test
    void unknownCodeNeedsNoActionAndANewLicenceKeyIsTakenFromTheAnswer() throws Exception {
        send("{\"response-code\":999,\"custom_config_info\":{\"thread.profiling.duration\":\"77\"}}");
        // An unknown code such as 999 still applies the custom config that comes with it.
        assertEquals(77, config().getThreadProfilingDuration(), "the rest of the answer is still acted on");

        send("{\"response-code\":921,\"license.key\":\"key-from-collector\"}");
        assertEquals("key-from-collector", config().getLicenseKey());
        // This count is taken before the empty send, so that send's request is the one at index
        // sent.size(), and it must carry the key from the 921 answer.
        List<Map<String, Object>> sent = collector.requests("data");
        send("{}");
        assertEquals(sent.size() + 1, collector.requests("data").size());
        assertEquals("key-from-collector", ((Map<?, ?>) collector.requests("data").get(sent.size()).get("query")).get("license.key"));
    }

    @Test
    void changedConfFileIsReloadedAndSentToTheCollector() throws Exception {
        Path conf = home.resolve("apminsight.conf");
        Files.write(conf, "thread.sampling.interval=90\ntransaction.trace.sql.stacktrace.threshold=5\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        // The test relies on refreshNow noticing a changed modification time; moving it 5 seconds
        // ahead keeps it from matching the earlier one.
        assertTrue(conf.toFile().setLastModified(System.currentTimeMillis() + 5000));
        // The assertions follow at once, so the reload and the update send happen within this
        // call.
        config().refreshNow();

        assertEquals(90, config().getThreadSamplingInterval());
        assertEquals(5000f, context.getConfig().getSqlTraceThreshold());
        List<Map<String, Object>> updates = collector.requests("agent_config_update");
        // The newest agent_config_update request carries the reloaded value as the string "90".
        Map<?, ?> body = (Map<?, ?>) updates.get(updates.size() - 1).get("body");
        assertEquals("90", ((Map<?, ?>) body.get("agent_specific_info")).get("thread.sampling.interval"));
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
