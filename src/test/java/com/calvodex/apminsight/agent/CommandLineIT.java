/*
 * Runs the agent jar's command line as separate processes and checks their combined output and the
 * files they write. Each test copies the built jar, whose path comes from the agent.jar system
 * property, into a fresh folder under the per-test temp dir with agentDir; run then executes java
 * -jar on that copy with the folder as working directory and waits up to 60 seconds. The tests
 * cover help, version and parse errors, install into a Tomcat-like folder, install on a folder
 * that is no server, troubleshoot with and without a conf, and -start with a process id that does
 * not exist.
 */
package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.agent.util.SecurityUtil;
import com.calvodex.apminsight.agent.util.Utils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jar's command line as a user runs it: java -jar apminsight-javaagent.jar ... from a copy of
 * the built jar in a temp agent folder, since install and troubleshoot work beside the jar.
 */
class CommandLineIT {

    @TempDir
    Path tmp;

    /** Copies the built jar into dir (created) and returns it. */
    private static Path agentDir(Path dir) throws Exception {
        Files.createDirectories(dir);
        // Files.copy fails when the target exists, so agentDir is called once per folder.
        Files.copy(Paths.get(System.getProperty("agent.jar")), dir.resolve("apminsight-javaagent.jar"));
        return dir;
    }

    /** Runs java -jar on the jar in agentDir, in agentDir, and returns stdout and stderr. */
    private static String run(Path agentDir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
                agentDir.resolve("apminsight-javaagent.jar").toString()));
        cmd.addAll(Arrays.asList(args));
        // The agent folder is the working directory, and stderr is merged into stdout so error
        // messages end up in the returned string.
        Process p = new ProcessBuilder(cmd).directory(agentDir.toFile()).redirectErrorStream(true).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "command did not finish: " + cmd);
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Echoes the arguments and output to the test log, to read back when an assertion fails.
        System.out.println("$ " + String.join(" ", args) + "\n" + out);
        return out;
    }

    private static String read(Path file) throws Exception {
        // ISO_8859_1 maps each byte to one char, so any content reads without decoding errors and
        // \r\n endings stay visible.
        return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
    }

    private static int count(String text, String part) {
        // Pattern.quote makes the part literal, and limit -1 keeps trailing empty strings, so
        // pieces equal occurrences plus one: "axbx" split on "x" gives "a", "b", "" and so 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void helpVersionAndParseErrors() throws Exception {
        Path dir = agentDir(tmp.resolve("agent"));
        String help = run(dir, "-h");
        assertTrue(help.contains("usage: java -jar apminsight-javaagent.jar [OPTIONS]"), help);
        assertTrue(help.contains(" install ") && help.contains(" troubleshoot ") && help.contains("-start <arg>"), help);

        String installHelp = run(dir, "install", "-h");
        assertTrue(installHelp.contains("apminsight-javaagent.jar install [OPTIONS]")
                && installHelp.contains("-k,--key") && installHelp.contains("-p,--path"), installHelp);
        String troubleshootHelp = run(dir, "troubleshoot", "-h");
        assertTrue(troubleshootHelp.contains("apminsight-javaagent.jar troubleshoot [OPTIONS]")
                && troubleshootHelp.contains("Creates a diagnostics file"), troubleshootHelp);

        // The version must be three dot-separated numbers and nothing else once trimmed.
        assertTrue(run(dir, "-v").trim().matches("APM Insight Java Agent version: \\d+\\.\\d+\\.\\d+"));

        // An unknown flag fails the first pass; a flag of the other operation fails the second.
        for (String[] bad : new String[][]{{"--bogus"}, {"install", "-c"}}) {
            String out = run(dir, bad);
            assertTrue(out.startsWith("Error parsing arguments...") && out.contains("[OPTIONS]"), out);
        }
    }

    @Test
    void installAddsAgentToTomcatOnceAndEncryptsKey() throws Exception {
        Path dir = agentDir(tmp.resolve("agent"));
        Path conf = dir.resolve("apminsight.conf");
        // An empty license.key line between a comment and another key, to check that install fills
        // the line in place.
        Files.write(conf, "# shipped conf\nlicense.key=\napplication.name=shop\n".getBytes(StandardCharsets.ISO_8859_1));
        Path tomcat = tmp.resolve("tomcat");
        Files.createDirectories(tomcat.resolve("bin"));
        // The empty catalina.sh in bin is the only other file, and install must report the folder
        // as a Tomcat server.
        Files.createFile(tomcat.resolve("bin/catalina.sh"));
        // A setenv.sh of the user's own, without a final line break.
        Files.write(tomcat.resolve("bin/setenv.sh"), "JAVA_OPTS=-Xmx1g".getBytes(StandardCharsets.ISO_8859_1));

        String out = run(dir, "install", "-p", tomcat.toString(), "-k", "MY-KEY-1");
        assertTrue(out.contains("Found Tomcat server") && out.contains("Agent installation completed successfully.")
                && out.contains("Restart your Tomcat server"), out);
        // A second install without -k, so the counts below prove the agent option is not added
        // twice.
        run(dir, "install", "-p", tomcat.toString());

        // Backslashes become forward slashes, so on Windows the expected option matches what
        // install writes.
        String option = "-javaagent:" + dir.toString().replace('\\', '/') + "/apminsight-javaagent.jar";
        String sh = read(tomcat.resolve("bin/setenv.sh"));
        // The original line followed by \n proves a line break was put before the appended line,
        // since the file had none.
        assertTrue(sh.startsWith("JAVA_OPTS=-Xmx1g\n") && sh.contains("CATALINA_OPTS=\"$CATALINA_OPTS " + option + "\""), sh);
        assertEquals(1, count(sh, option), sh);
        String bat = read(tomcat.resolve("bin/setenv.bat"));
        // The batch file must be created with a \r\n line ending after the option.
        assertTrue(bat.contains("set \"CATALINA_OPTS=%CATALINA_OPTS% " + option + "\"\r\n"), bat);
        assertEquals(1, count(bat, option), bat);

        // The key replaced the empty line in place, comments and other keys kept, then got encrypted.
        String confText = read(conf);
        assertTrue(confText.startsWith("# shipped conf\nlicense.key=") && confText.contains("application.name=shop"), confText);
        // Exactly one license.key= line, so the key replaced the empty line rather than being
        // appended.
        assertEquals(1, count(confText, "license.key="), confText);
        String stored = Utils.getContentAsProps(conf.toFile()).getProperty("license.key");
        assertNotEquals("MY-KEY-1", stored);
        // Decrypting with null, null must give back the key passed with -k.
        assertEquals("MY-KEY-1", SecurityUtil.decryptString(stored, null, null));
    }

    @Test
    void installOnFolderThatIsNoServer() throws Exception {
        Path dir = agentDir(tmp.resolve("agent"));
        Path notServer = Files.createDirectories(tmp.resolve("webapp"));
        String out = run(dir, "install", "-p", notServer.toString());
        assertTrue(out.contains("Unable to identify the application server at " + notServer), out);
        assertFalse(out.contains("installation completed"), out);
        // A folder that is not recognised must stay untouched; no bin folder is created in it.
        assertFalse(Files.exists(notServer.resolve("bin")));
    }

    @Test
    void troubleshootConfiguredAgentWithDiagnostics() throws Exception {
        Path dir = agentDir(tmp.resolve("agent"));
        // Port 0 takes a free port; the socket listens until the block ends, so the reachability
        // check can connect to it.
        try (ServerSocket collector = new ServerSocket(0)) {
            Files.write(dir.resolve("apminsight.conf"), ("license.key=SECRET-KEY-9\napplication.name=shop\n"
                    + "apm.host=http://127.0.0.1:" + collector.getLocalPort() + "\n").getBytes(StandardCharsets.ISO_8859_1));
            // An info file and a log file, whose values must appear in the troubleshoot output and
            // in the diagnostics file.
            Files.write(dir.resolve("apminsight.info"), "agent.id=4711\nagent.state=MANAGED\n".getBytes(StandardCharsets.ISO_8859_1));
            Files.write(dir.resolve("apminsight_agent_1234.log"), "started\n".getBytes(StandardCharsets.ISO_8859_1));

            // With -c the output must report where the diagnostics file was created.
            String out = run(dir, "troubleshoot", "-c");
            assertTrue(out.contains("[OK] apminsight.conf found") && out.contains("[OK] license.key is set"), out);
            assertTrue(out.contains("agent.id = 4711") && out.contains("apminsight_agent_1234.log"), out);
            assertTrue(out.contains("127.0.0.1:" + collector.getLocalPort() + ") is reachable"), out);
            assertTrue(out.contains("Summary: 0 problem(s)"), out);

            String marker = "Diagnostics file created at ";
            assertTrue(out.contains(marker), out);
            // The path is the text after the marker up to the first line break of any kind (\R).
            File diagnostics = new File(out.substring(out.indexOf(marker) + marker.length()).trim().split("\\R")[0]);
            // Canonical files are compared, so links or relative parts in the temp path cannot
            // make equal folders differ.
            assertEquals(dir.toFile().getCanonicalFile(), diagnostics.getParentFile().getCanonicalFile());
            String text = read(diagnostics.toPath());
            assertTrue(text.contains("application.name=shop") && text.contains("agent.id=4711"), text);
            assertFalse(text.contains("SECRET-KEY-9"), "the diagnostics file must hide the license key");
        }
    }

    @Test
    void troubleshootEmptyFolderReachesNoCollector() throws Exception {
        Path dir = agentDir(tmp.resolve("agent"));
        String out = run(dir, "troubleshoot");
        // Without a conf the missing file is reported as a problem and connectivity is skipped,
        // yet troubleshooting runs to the end.
        assertTrue(out.contains("[PROBLEM] apminsight.conf not found in "), out);
        assertTrue(out.contains("collector connectivity not checked"), out);
        assertFalse(out.contains("Troubleshooting stopped"), out);
    }

    @Test
    void startWithPidThatDoesNotExist() throws Exception {
        long pid = 999_999;
        // Counts upward from 999999 until no live process has that id, so -start is given a
        // process id that is not running.
        while (ProcessHandle.of(pid).isPresent()) {
            pid++;
        }
        String out = run(agentDir(tmp.resolve("agent")), "-start", String.valueOf(pid), "-lk", "K", "-an", "shop");
        assertTrue(out.contains("Unable to attach agent to PID " + pid), out);
    }
}
