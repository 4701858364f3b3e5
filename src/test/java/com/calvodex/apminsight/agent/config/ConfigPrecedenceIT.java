/*
 * Launches testapp.ConfigProbe in a fresh JVM for each scenario. Each run gets a conf written from
 * key/value pairs, chosen -D properties, and an environment that is cleared of APMINSIGHT_ and
 * S247_ variables and then given the scenario's own. Each "probe k=v" line the probe prints is
 * read back into a map. The first test shows the licence key taking conf over property over
 * environment, the application name taking property over conf, and the port taking property, then
 * conf, then environment. It also checks what the connect request carries and that an APMI_ key
 * turns App Manager on and compression off. The second test shows a malformed APMI_ key stopping
 * the start.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import com.calvodex.apminsight.agent.testsupport.CollectorStandIn;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The licence key, application name and port as an application started with -javaagent gets
 * them from apminsight.conf, system properties and environment variables (testapp.ConfigProbe
 * prints what the agent resolved).
 */
class ConfigPrecedenceIT {

    /**
     * APMI_ followed by 64 hex characters, the 16-character run repeated 4 times.
     */
    private static final String APMI_KEY = "APMI_" + "0123456789abcdef".repeat(4);

    @Test
    void licenceFromConfThenPropertyThenEnvironmentAppNamePropertyFirstPortPropertyConfEnvironment() throws Exception {
        // All three sources are set here, so each expected value shows which source wins for that
        // setting.
        Map<String, String> all = probe(conf("license.key", "conf-key", "application.name", "conf-app", "agent.server.port", "1111"),
                List.of("-Dapminsight.license.key=sys-key", "-Dapminsight.application.name=sys-app", "-Dapminsight.agent.server.port=2222"),
                Map.of("S247_LICENSE_KEY", "env-key", "APMINSIGHT_PORT", "3333"));
        assertEquals("conf-key", all.get("licence"));
        assertEquals("sys-app", all.get("app"));
        assertEquals("2222", all.get("port"));
        assertEquals("false", all.get("appManager"));
        assertEquals("true", all.get("compression"));
        // The JVM's own note on the bootstrap class path appended by the agent is the only line allowed.
        assertEquals("", all.get("stderr").replaceAll("(?m)^\\S+ 64-Bit Server VM warning: Sharing is only supported.*\\R", ""),
                "nothing from the agent or log4j2 on the application's stderr");

        // Only this run needs a listening collector, because it inspects the connect request the
        // agent sends.
        try (CollectorStandIn collector = CollectorStandIn.start()) {
            Map<String, String> noConfKey = probe(conf("application.name", "conf-app", "agent.server.port", "1111", "apm.host", collector.url(),
                            "proxy.auth.password", "pw-secret"), List.of("-Dapminsight.license.key=sys-key"),
                    Map.of("S247_LICENSE_KEY", "env-key", "APMINSIGHT_PORT", "3333"), "await-connect");
            // With no conf key the property wins over the environment for the licence, and the
            // conf name and port win because no property is set for them.
            assertEquals("sys-key", noConfKey.get("licence"));
            assertEquals("conf-app", noConfKey.get("app"));
            assertEquals("1111", noConfKey.get("port"));
            // Without license.key in the conf, the local keys (password included) still stay local.
            Map<?, ?> connect = (Map<?, ?>) collector.requests("connect").get(0).get("body");
            // Only these two keys reach agent_specific_info; the conf's application name, port,
            // host and proxy.auth.password are not sent.
            assertEquals(Set.of("cloud.detection.enabled", "last.modified.time"), ((Map<?, ?>) connect.get("agent_specific_info")).keySet());
        }

        // An APMI_ key (APMI_ + 64 hex) turns compression off.
        Map<String, String> envOnly = probe(conf(), List.of(), Map.of("S247_LICENSE_KEY", APMI_KEY, "APMINSIGHT_PORT", "3333"));
        // Nothing is set in the conf or properties, so licence and port come from S247_LICENSE_KEY
        // and APMINSIGHT_PORT.
        assertEquals(APMI_KEY, envOnly.get("licence"));
        assertEquals("3333", envOnly.get("port"));
        assertEquals("true", envOnly.get("appManager"));
        assertEquals("false", envOnly.get("compression"));
    }

    @Test
    void anApmiKeyWithoutSixtyFourHexDigitsStopsTheStart() throws Exception {
        // Dropping the last character leaves 63 hex digits, which fails the APMI_ format.
        Map<String, String> run = probe(conf("license.key", APMI_KEY.substring(0, APMI_KEY.length() - 1)), List.of(), Map.of());
        assertEquals("false", run.get("started"));
        assertTrue(run.get("stdout").contains("license.key property is invalid."), run.get("stdout"));
    }

    private static Map<String, String> conf(String... keyValues) {
        Map<String, String> conf = new LinkedHashMap<>();
        conf.put("apm.host", "http://127.0.0.1:9");
        conf.put("cloud.detection.enabled", "false");
        // Arguments are read as key, value pairs, so their count must be even.
        for (int i = 0; i < keyValues.length; i += 2) {
            conf.put(keyValues[i], keyValues[i + 1]);
        }
        return conf;
    }

    /** Runs testapp.ConfigProbe with the agent jar; returns its "probe k=v" lines, stdout and stderr. */
    private static Map<String, String> probe(Map<String, String> conf, List<String> sysProps, Map<String, String> env, String... probeArgs) throws Exception {
        // Each call writes a new home, so runs share no files; the probe's stdout and stderr are
        // written into it.
        Path home = AgentTestSupport.writeHome(conf);
        String testClasses = new File(ConfigPrecedenceIT.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-javaagent:" + System.getProperty("agent.jar"), "-Dapminsight.home=" + home,
                "-Dapminsight.cloud.metadata.host=127.0.0.1:9"));
        cmd.addAll(sysProps);
        cmd.addAll(List.of("-cp", testClasses, "testapp.ConfigProbe"));
        cmd.addAll(List.of(probeArgs));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectOutput(home.resolve("stdout").toFile()).redirectError(home.resolve("stderr").toFile());
        // Clearing inherited APMINSIGHT_ and S247_ variables keeps the machine's environment from
        // changing which source wins.
        pb.environment().keySet().removeIf(k -> k.startsWith("APMINSIGHT_") || k.startsWith("S247_"));
        pb.environment().putAll(env);
        Process p = pb.start();
        // The probe must exit on its own; its output files are read only after it has ended.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the application ends by itself");
        Map<String, String> out = new HashMap<>();
        String stdout = Files.readString(home.resolve("stdout"));
        for (String line : stdout.split("\n")) {
            if (line.startsWith("probe ")) {
                // For "probe port=2222" this stores port as 2222: substring(6) skips "probe " and
                // the value is everything after the first '='.
                out.put(line.substring(6, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        out.put("stdout", stdout);
        out.put("stderr", new String(Files.readAllBytes(home.resolve("stderr")), StandardCharsets.UTF_8));
        return out;
    }
}
