package com.calvodex.apminsight.agent.testsupport;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceHeaderQueue;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import net.bytebuddy.agent.ByteBuddyAgent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Starts the agent in the test's own JVM the way the JVM does with -javaagent (premain with an
 * Instrumentation), from a fresh agent home holding apminsight.conf. Surefire gives every test
 * class its own JVM, so each class may start one agent. Cloud metadata probes and the collector
 * point at 127.0.0.1.
 */
public final class AgentTestSupport {

    private static final ExecutorService TAKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "test-sequence-taker");
        t.setDaemon(true);
        return t;
    });

    private AgentTestSupport() {
    }

    /** The conf every test agent starts from; a test adds or overrides keys. */
    public static Map<String, String> defaultConf(String apmHost) {
        Map<String, String> conf = new LinkedHashMap<>();
        conf.put("license.key", "test-licence-key");
        conf.put("application.name", "test-app");
        conf.put("apm.host", apmHost);
        conf.put("cloud.detection.enabled", "false");
        conf.put("apminsight.log.level", "DEBUG");
        return conf;
    }

    /** A collector address where nothing listens: connect fails and is retried a minute later. */
    public static String closedPortHost() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    public static Path writeHome(Map<String, String> conf) throws IOException {
        Path home = Files.createTempDirectory("apminsight-home");
        StringBuilder text = new StringBuilder("# test agent configuration\n");
        for (Map.Entry<String, String> e : conf.entrySet()) {
            text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        Files.write(home.resolve("apminsight.conf"), text.toString().getBytes(StandardCharsets.UTF_8));
        return home;
    }

    /** Starts the agent with the given conf; returns the agent home. */
    public static Path startAgent(Map<String, String> conf) throws IOException {
        return startAgent(writeHome(conf), null);
    }

    public static Path startAgent(Path home, String options) {
        System.setProperty("apminsight.home", home.toString());
        System.setProperty("apminsight.cloud.metadata.host", "127.0.0.1:9");
        JavaAgent.premain(options, ByteBuddyAgent.install());
        if (JavaAgent.getInstance() == null) {
            throw new IllegalStateException("The agent did not start; see the startup log in " + home);
        }
        return home;
    }

    /**
     * Behind the licence check: gives the default context what a successful connect gives it, an
     * instance id and the managed state.
     */
    public static ContextInfo registerDefaultContext(String instanceId) {
        ContextInfo context = ContextInfoManager.getInstance().getDefaultContextInfo();
        context.setInstanceID(instanceId);
        context.setAgentState(AgentState.MANAGED);
        return context;
    }

    /**
     * Waits until the stand-in has refused the licence (the connect answer marks the default
     * context for deletion), then registers it as registerDefaultContext does.
     */
    public static ContextInfo registerAfterLicenceRefusal(String instanceId) throws Exception {
        ContextInfo context = ContextInfoManager.getInstance().getDefaultContextInfo();
        if (!await(60000, () -> context.getInstanceState() == AgentState.MARKED_FOR_DELETE)) {
            throw new IllegalStateException("The collector's licence refusal never arrived: " + context);
        }
        return registerDefaultContext(instanceId);
    }

    /** The next finished sequence, while the sequence processor is not running. */
    public static SequenceHeader nextSequence(long timeoutMillis) throws Exception {
        Future<SequenceHeader> next = TAKER.submit(SequenceHeaderQueue::take);
        try {
            return next.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            next.cancel(true);
            return null;
        }
    }

    /** The sequence's trackers, one line each, indented by depth: "Type signature [COMPONENT]". */
    public static String tree(SequenceHeader header) {
        StringBuilder out = new StringBuilder();
        if (header != null) {
            tree((AbstractTracker) header.getRootTracker(), 0, out);
        }
        return out.toString();
    }

    private static void tree(AbstractTracker t, int depth, StringBuilder out) {
        for (; t != null; t = t.sibling) {
            out.append("  ".repeat(depth)).append(t.getClass().getSimpleName()).append(' ').append(t.getTrackerSignature())
                    .append(" [").append(t.getPointcutProperties().getComponent()).append("]\n");
            tree(t.child, depth + 1, out);
        }
    }

    /** A GET to the application on this machine; returns the status code. */
    public static int httpGet(int port, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /** Polls until the condition holds or the time is up. */
    public static boolean await(long timeoutMillis, Check check) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (check.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return check.holds();
    }

    public interface Check {
        boolean holds() throws Exception;
    }
}
