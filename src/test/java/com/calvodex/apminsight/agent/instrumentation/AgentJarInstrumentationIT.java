/*
 * Launches testapp.AgentApp once in a new JVM with the built agent jar, an H2 driver, the
 * application's own log4j-core and log4j-api, and a console log4j2 config that prefixes every
 * application line with APP. The run's stdout and stderr are kept in static fields. The tests then
 * search them for the trace tree the application prints and for any sign that the application's
 * log4j and the agent's logging disturbed each other. A custom_instrumentation.conf line adds
 * testapp/ConfiguredJob.work under the JOBS component.
 */
package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An application with its own log4j-core, started with -javaagent on the built jar, with
 * custom_instrumentation.conf in the agent home.
 */
class AgentJarInstrumentationIT {

    static Path home;
    static String out;
    static List<String> err;

    static String location(Class<?> c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    @BeforeAll
    static void runApplication() throws Exception {
        home = AgentTestSupport.writeHome(AgentTestSupport.defaultConf(AgentTestSupport.closedPortHost()));
        // Class in slash form, then method after '=' and component after ':'; the trace test
        // expects ConfiguredJob.work tagged [JOBS].
        Files.writeString(home.resolve("custom_instrumentation.conf"), "testapp/ConfiguredJob=work:JOBS\n");
        Path log4jConf = home.resolve("app-log4j2.properties");
        // The "APP %p %m" prefix lets the tests tell the application's log lines apart from
        // anything else on stdout.
        Files.writeString(log4jConf, "appender.c.type=Console\nappender.c.name=C\nappender.c.layout.type=PatternLayout\n"
                + "appender.c.layout.pattern=APP %p %m%n\nrootLogger.level=info\nrootLogger.appenderRef.c.ref=C\n");
        // Each entry is the jar or folder that holds the named class, joined with the platform
        // path separator.
        String classPath = String.join(File.pathSeparator, location(testapp.AgentApp.class), location(org.h2.Driver.class),
                location(org.apache.logging.log4j.core.LoggerContext.class), location(org.apache.logging.log4j.LogManager.class));
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dapminsight.home=" + home, "-Dapminsight.cloud.metadata.host=127.0.0.1:9",
                "-Dlog4j2.configurationFile=" + log4jConf, "-javaagent:" + System.getProperty("agent.jar"),
                "-cp", classPath, "testapp.AgentApp"));
        Path stdout = home.resolve("stdout.txt");
        Path stderr = home.resolve("stderr.txt");
        Process p = new ProcessBuilder(cmd).redirectOutput(stdout.toFile()).redirectError(stderr.toFile()).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "application did not end; see " + home);
        out = Files.readString(stdout);
        err = Files.readAllLines(stderr);
        // Echoing the output keeps it in the test report when an assertion fails.
        System.out.println(out + "\n" + err);
    }

    @Test
    void libraryAnnotatedAndConfiguredMethodsAreTraced() {
        // The tree must begin with the background root for AnnotatedJob.run, with a
        // StatementTracker as its first child.
        assertTrue(out.contains("TREE\nBackgroundSeqRootTracker AnnotatedJob.run [APP CODE]\n  StatementTracker "), out);
        // These three children must follow one another in this order, each tagged with its
        // component: the annotated step, the nested Billing.charge, and the configured method.
        assertTrue(out.contains("\n  DefaultTracker annotated-step [APP CODE]\n  DefaultTracker AnnotatedJob$Billing.charge [BILLING]\n"
                + "  DefaultTracker ConfiguredJob.work [JOBS]\n"), out);
    }

    @Test
    void applicationAndAgentLog4jBothStartCleanly() throws Exception {
        assertTrue(out.contains("APP INFO app-started\n") && out.contains("APP INFO app-finished\n"), out);
        // Any StatusLogger, ERROR or Exception text on stdout would mean one of the two log4j
        // setups misbehaved.
        assertFalse(out.contains("StatusLogger") || out.contains("ERROR") || out.contains("Exception"), out);
        // The JVM's class data sharing note about the appended bootstrap class path is all there is.
        for (String line : err) {
            assertTrue(line.startsWith("OpenJDK 64-Bit Server VM warning: Sharing is only supported for boot loader classes"), line);
        }
        // Files.walk reaches .log files at any depth in the home, and their contents are joined
        // before searching.
        String agentLog = "";
        try (Stream<Path> files = Files.walk(home)) {
            // The cast turns the stream's iterator into an Iterable for the for-each, so
            // readString's IOException propagates instead of having to be handled inside a lambda.
            for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".log"))::iterator) {
                agentLog += Files.readString(f);
            }
        }
        assertTrue(agentLog.contains("APM Insight agent started successfully."), "agent log in " + home);
    }
}
