/*
 * Writes an agent home whose conf turns on debug logging, a proxy with credentials and context
 * monitoring, and sets a retention time that cannot be parsed. It adds a saved shop context and a
 * naming pattern, encrypts the conf's secrets the way the installer does, and starts the agent
 * once in this JVM with extra "&&" options. The tests then read the started agent through the
 * JavaAgentConfig and ContextInfoManager singletons. Because they share that one agent, changes a
 * test makes, such as the debug-mode file or the log switch to the instance folder, stay in place
 * for the tests that follow.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.communication.ProxyConfig;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.logging.LoggingConfig;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.org.apache.logging.log4j.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The agent started in-process from a conf as the installer leaves it (secrets encrypted), with
 * "&&" options, monitored contexts and context naming patterns.
 */
class AgentStartConfigTest {

    private static Path home;
    /**
     * Conf lines before and after encryption; the first test compares them line by line to show
     * that only the two secret values changed.
     */
    private static List<String> plainConf;
    private static List<String> installedConf;

    @BeforeAll
    static void start() throws Exception {
        Map<String, String> conf = AgentTestSupport.defaultConf(AgentTestSupport.closedPortHost());
        conf.put("apminsight.log.level", "debug");
        conf.put("behind.proxy", "true");
        conf.put("proxy.server.host", "127.0.0.1");
        conf.put("proxy.server.port", "3128");
        conf.put("proxy.auth.username", "proxyuser");
        // The password contains '=', so reading it back as pr0xy=secret shows that only the first
        // '=' separates key from value.
        conf.put("proxy.auth.password", "pr0xy=secret");
        conf.put("context.monitoring.enabled", "true");
        // xH is not a number of hours; the retention test expects the one-hour default to stay in
        // force.
        conf.put("data.retention.time", "xH");
        home = AgentTestSupport.writeHome(conf);
        Path shop = Files.createDirectories(home.resolve("apminsight_monitors/shop"));
        // A saved context folder with an id and an UNMANAGED state, which the agent restores as
        // the /shop context.
        Files.write(shop.resolve("apminsight.info"), "agent.id=shop-id\nagent.state=UNMANAGED\n".getBytes(StandardCharsets.UTF_8));
        // Maps /shop-v followed by digits to shop, so a lookup for /shop-v2 resolves to the
        // restored /shop context.
        Files.write(home.resolve("context_naming_patterns.conf"), "/shop-v[0-9]+=shop\n".getBytes(StandardCharsets.UTF_8));

        File confFile = home.resolve("apminsight.conf").toFile();
        plainConf = Files.readAllLines(confFile.toPath());
        JavaAgentUtil.encryptSensitiveData(confFile); // what the installer does after writing the key
        installedConf = Files.readAllLines(confFile.toPath());

        // Options after && become system properties only when they have a value:
        // apminsight.test.opt=a=b splits at its first '=' into a=b, while the empty value and the
        // bare flag set nothing.
        AgentTestSupport.startAgent(home, "&&apminsight.test.opt=a=b&&apminsight.test.empty=&&apminsight.test.flag");
    }

    private static JavaAgentConfig config() {
        return JavaAgent.getInstance().getAgentConfig();
    }

    @Test
    void secretsEncryptedByTheInstallerAreReadPlainAndNotEncryptedAgain() throws Exception {
        assertEquals(plainConf.size(), installedConf.size());
        // The equal sizes checked above guarantee that index i refers to the same line in both
        // files.
        for (int i = 0; i < plainConf.size(); i++) {
            String line = plainConf.get(i);
            if (line.startsWith("license.key=") || line.startsWith("proxy.auth.password=")) {
                // The key keeps its trailing '=', for example proxy.auth.password=, and the
                // installed line must be that key followed by ENC(...).
                String key = line.substring(0, line.indexOf('=') + 1);
                assertTrue(installedConf.get(i).matches(java.util.regex.Pattern.quote(key) + "ENC\\(.+\\)"), installedConf.get(i));
            } else {
                assertEquals(line, installedConf.get(i), "comments, other keys and order are kept");
            }
        }
        assertEquals("test-licence-key", config().getLicenseKey());
        ProxyConfig proxy = config().getProxyConfig();
        assertEquals("proxyuser", proxy.getProxyUsername());
        assertEquals("pr0xy=secret", proxy.getProxyPassword());
        assertEquals("3128", proxy.getProxyPort());
        // Starting the agent decrypts the values in memory without rewriting them, so the file
        // still matches what the installer left.
        assertEquals(installedConf, Files.readAllLines(home.resolve("apminsight.conf")), "the start leaves encrypted values alone");
    }

    @Test
    void ampersandOptionsBecomeSystemProperties() {
        assertEquals("a=b", System.getProperty("apminsight.test.opt"));
        assertNull(System.getProperty("apminsight.test.empty"));
        assertNull(System.getProperty("apminsight.test.flag"));
    }

    @Test
    void anUnreadableRetentionTimeKeepsTheOneHourDefault() {
        // 3600000 ms = 60 * 60 * 1000, one hour.
        assertEquals(3600000L, config().getDataRetentionThreshold());
    }

    @Test
    void debugModeFromItsFileEndsAfterItsDurationAndLeavesNoThread() throws Exception {
        Path debugFile = config().getInstanceDir().toPath().resolve("debug_mode.conf");
        // A duration of 0 makes debug mode due to end at once, so the wait below exercises the
        // shutdown path and not the timing.
        Files.write(debugFile, "agent.debug.mode=true\nagent.debug.duration=0\n".getBytes(StandardCharsets.UTF_8));
        config().refreshNow(); // what the agent's scheduled conf check runs
        // Debug mode must be off and its apminsight-debug-mode thread gone; polling gives the
        // thread up to 10 seconds to finish.
        assertTrue(AgentTestSupport.await(10000, () -> !config().isDebugModeEnabled()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("apminsight-debug-mode"))));
        // The end of debug mode is written back into its file as agent.debug.mode=false.
        assertTrue(read(debugFile).contains("agent.debug.mode=false"), read(debugFile));
    }

    @Test
    void contextLookupFallsBackToTheDefaultContext() {
        ContextInfoManager contexts = ContextInfoManager.getInstance();
        ContextInfo defaultContext = contexts.getDefaultContextInfo();
        // The default context has the empty name and is the fallback for every lookup below.
        assertEquals("", defaultContext.getContextName());

        ContextInfo shop = contexts.getContextInfoIfPresent("/shop-v2");
        // /shop-v2 resolves through the naming pattern to the context restored from disk, with its
        // saved id and state.
        assertEquals("/shop", shop.getContextName());
        assertEquals("shop-id", shop.getInstanceID());
        assertEquals(AgentState.UNMANAGED, shop.getInstanceState());
        assertFalse(shop.isRegistered(), "a restored id still connects");
        assertSame(shop, contexts.getContextInfoOrDefault("/shop"));

        // getContextInfoIfPresent gives null for an unknown path, while getContextInfoOrDefault
        // returns the default instead, also for a null path.
        assertNull(contexts.getContextInfoIfPresent("/other"));
        assertSame(defaultContext, contexts.getContextInfoOrDefault("/other"));
        assertSame(defaultContext, contexts.getContextInfoOrDefault(null));
        // Exactly two contexts, the default first, followed by shop.
        assertSame(defaultContext, contexts.getAllContexts().iterator().next());
        assertEquals(2, contexts.getAllContexts().size());
    }

    @Test
    void startupLogMovesIntoTheInstanceDirWhereTheAgentLogTakesOver() throws Exception {
        // Before the switch, the startup log lies directly in the home.
        String startupName = LoggingConfig.STARTUP_LOGGER.getLogFileName();
        String startupLog = read(home.resolve(startupName));
        assertTrue(startupLog.contains("Logging initialized successfully."), startupLog);
        assertTrue(startupLog.contains("[DEBUG]"), "the conf level applies from the start");
        AgentLogger startupLogger = config().getLogger();

        // What a successful connect does before JavaAgent.start switches the log.
        AgentTestSupport.registerDefaultContext("config-test");
        // The instance folder, named from application and port, sits under the startup log folder,
        // which the assertions below show is the home itself.
        config().setInstanceDir(config().getStartupLogDir() + File.separator + "test-app_8080");
        // Moves the named startup log into the instance folder, copies the conf there and switches
        // to the agent logger at the same DEBUG level.
        config().updateLogging(startupName);

        Path instanceDir = home.resolve("test-app_8080");
        assertFalse(Files.exists(home.resolve(startupName)));
        assertTrue(Files.exists(instanceDir.resolve(startupName)), "startup log moved");
        assertTrue(Files.exists(instanceDir.resolve("apminsight.conf")), "conf copied");
        assertEquals(Level.DEBUG, config().getLogger().getLevel());
        // A logger reference taken before the switch must still write into the new agent log, as
        // the last assertion checks.
        startupLogger.debug("written through the startup logger after the switch");

        String agentName = LoggingConfig.AGENT_LOGGER.getLogFileName();
        // The agent log name has a varying middle part, so it is matched as apminsight_agent_ ...
        // log.
        assertTrue(agentName.matches("apminsight_agent_.*log"), agentName);
        String agentLog = read(instanceDir.resolve(agentName));
        assertTrue(agentLog.contains("Logging updated to apminsight-agent successfully."), agentLog);
        assertTrue(agentLog.contains("written through the startup logger after the switch"), agentLog);
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
