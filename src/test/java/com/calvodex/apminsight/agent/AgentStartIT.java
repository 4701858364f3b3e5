/*
 * Runs a separate application JVM per test, each with its own agent home folder, and judges the
 * agent only from outside: the log files in that home, the apminsight.info file, the application's
 * output file and the connect requests recorded by the collector. startApp launches
 * testapp.RunningApp, which keeps running until stopApp creates the "stop" file in the per-test
 * temp folder. awaitLog and awaitConnect poll for up to 60 seconds, because the agent reports on
 * its own schedule. The collector is started once before all tests and closed after them, so all
 * tests share it.
 */
package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import com.calvodex.apminsight.agent.testsupport.CollectorStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent as a user starts it, in an application (testapp.RunningApp) of its own JVM: with
 * -javaagent on the command line, or attached with java -jar ... -start PID. The collector is the
 * stand-in, which refuses every licence.
 */
class AgentStartIT {

    /**
     * Static and shared by every test, so awaitConnect picks requests by licence key rather than
     * taking the latest one.
     */
    private static CollectorStandIn collector;

    /**
     * A new folder per test method; it holds app.out, the stop file and every agent home made by
     * home().
     */
    @TempDir
    Path tmp;

    @BeforeAll
    static void startCollector() throws Exception {
        collector = CollectorStandIn.start();
    }

    @AfterAll
    static void stopCollector() {
        collector.close();
    }

    @Test
    void javaagentConnectsIsRefusedKeepsTheAppRunningAndStampsShutdownTime() throws Exception {
        Path home = home("license.key=it-licence-key", "application.name=it-app");
        Process app = startApp(home, "-javaagent:" + System.getProperty("agent.jar"), "-Dapminsight.apm.host=" + collector.url());
        // The collected logs are the failure message, so a timeout shows what the agent did write.
        assertTrue(awaitLog(home, "Collector Response Code: 701"), logs(home));
        String log = logs(home);
        assertTrue(log.contains("APM Insight agent started successfully.") && log.contains("Registering context ''"), log);
        // The application.name from apminsight.conf must reach the agent_info of the connect body
        // sent with this test's key.
        assertEquals("it-app", agentInfo(awaitConnect("it-licence-key")).get("application.name"));
        assertTrue(app.isAlive(), "the application keeps running");

        // stopApp lets the application end normally, so its shutdown hooks run before
        // apminsight.info is read for the shutdown stamp.
        assertTrue(stopApp(app).contains("app done"));
        String info = read(home.resolve("apminsight.info"));
        // (?s) lets .* span line breaks, so the entry may sit on any line of the file as long as
        // digits follow the "=".
        assertTrue(info.matches("(?s).*agent\\.shutdown\\.time=\\d+.*"), info);
    }

    @Test
    void withoutLicenceKeyTheAgentStopsButTheAppRuns() throws Exception {
        // Without a license.key line the agent must log the key as invalid and never log its
        // started message, while the application still runs and exits with 0.
        Path home = home("application.name=it-app");
        Process app = startApp(home, "-javaagent:" + System.getProperty("agent.jar"), "-Dapminsight.apm.host=" + collector.url());
        assertTrue(awaitLog(home, "license.key is invalid."), logs(home));
        assertTrue(app.isAlive(), "the application keeps running");
        assertTrue(stopApp(app).contains("app done"));
        assertFalse(logs(home).contains("agent started successfully"), logs(home));
    }

    @Test
    void startAttachesTheAgentToARunningJvm() throws Exception {
        Path home = home(); // the key and name come from -lk and -an
        // No agent options here, so the application starts without the agent and gets it only
        // through -start below.
        Process app = startApp(home);
        // Waits until the application has printed "app running", so the attach targets a JVM that
        // is up.
        assertTrue(AgentTestSupport.await(60000, () -> read(tmp.resolve("app.out")).contains("app running")));

        // The key, name and collector host come from -lk, -an and -aph; stderr is merged so the
        // output check sees error text too.
        Process cli = new ProcessBuilder(java(), "-jar", System.getProperty("agent.jar"), "-start", String.valueOf(app.pid()),
                "-lk", "attach-licence-key", "-an", "attached-app", "-aph", collector.url()).redirectErrorStream(true).start();
        // waitFor returns false after the timeout, which fails the test rather than hanging it.
        assertTrue(cli.waitFor(60, TimeUnit.SECONDS));
        String cliOut = new String(cli.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(cliOut.contains("loaded to the java process " + app.pid()), cliOut);

        assertEquals("attached-app", agentInfo(awaitConnect("attach-licence-key")).get("application.name"));
        assertTrue(awaitLog(home, "Collector Response Code: 701"), logs(home));
        assertTrue(logs(home).contains("APM Insight agent started successfully."), logs(home));
        assertTrue(app.isAlive());
        stopApp(app);
    }

    /** An agent home with apminsight.conf holding the given lines; cloud detection off. */
    private Path home(String... confLines) throws Exception {
        Path home = Files.createTempDirectory(tmp, "home");
        List<String> conf = new ArrayList<>(Arrays.asList(confLines));
        // Appended to every home, whatever lines the test passed.
        conf.add("cloud.detection.enabled=false");
        Files.write(home.resolve("apminsight.conf"), conf);
        return home;
    }

    /** testapp.RunningApp with the given JVM options; it runs until stopApp. */
    private Process startApp(Path home, String... jvmOptions) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(java());
        cmd.addAll(Arrays.asList(jvmOptions));
        // The classpath is the location of the test classes, where testapp.RunningApp lives; the
        // stop file path is the application's only argument.
        cmd.addAll(Arrays.asList("-Dapminsight.home=" + home, "-Dapminsight.cloud.metadata.host=127.0.0.1:9",
                "-cp", Paths.get(AgentStartIT.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                "testapp.RunningApp", tmp.resolve("stop").toString()));
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(tmp.resolve("app.out").toFile());
        // Removes inherited environment variables starting with APMINSIGHT or ending in
        // LICENSE_KEY, so the child JVM sees only the settings given here.
        builder.environment().keySet().removeIf(k -> k.startsWith("APMINSIGHT") || k.endsWith("LICENSE_KEY"));
        return builder.start();
    }

    /** Lets the application end normally, so the shutdown hooks run; returns its output. */
    private String stopApp(Process app) throws Exception {
        // createFile throws when the file exists, so each test may call stopApp only once.
        Files.createFile(tmp.resolve("stop"));
        assertTrue(app.waitFor(60, TimeUnit.SECONDS));
        String out = read(tmp.resolve("app.out"));
        assertEquals(0, app.exitValue(), out);
        return out;
    }

    private static Map<?, ?> awaitConnect(String licenceKey) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals; when
        // several requests match, the last one found wins.
        Map<?, ?>[] found = new Map<?, ?>[1];
        assertTrue(AgentTestSupport.await(60000, () -> {
            for (Map<String, Object> r : collector.requests("connect")) {
                if (licenceKey.equals(((Map<?, ?>) r.get("query")).get("license.key"))) {
                    found[0] = r;
                }
            }
            return found[0] != null;
        }), "no connect with " + licenceKey);
        return found[0];
    }

    private static Map<?, ?> agentInfo(Map<?, ?> connect) {
        // Casts assume the connect has a map body holding an agent_info map; anything else throws
        // ClassCastException.
        return (Map<?, ?>) ((Map<?, ?>) connect.get("body")).get("agent_info");
    }

    private static boolean awaitLog(Path home, String text) throws Exception {
        return AgentTestSupport.await(60000, () -> logs(home).contains(text));
    }

    private static String logs(Path home) throws Exception {
        StringBuilder all = new StringBuilder();
        // Joins every *.log file in the home, in directory order, so a search matches whatever the
        // log files are named.
        try (DirectoryStream<Path> logs = Files.newDirectoryStream(home, "*.log")) {
            for (Path log : logs) {
                all.append(read(log));
            }
        }
        return all.toString();
    }

    private static String read(Path file) throws Exception {
        // A missing file reads as "", so polling before the file exists just yields false.
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }

    private static String java() {
        // The java binary of the JVM running the tests.
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }
}
