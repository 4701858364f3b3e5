/*
 * Runs a separate JVM with the agent jar copied into a fresh agent home, has the CollectorStandIn
 * reply to the agent's first call with an update flag and serve a zip built here, then inspects
 * the home once that process has exited. The home must now hold the zip's jar, a merged conf and
 * the new readme. A folder whose name starts with apminsight_javaagent_ must hold the old jar and
 * conf. The staging folder and update file must be gone, the agent log must record the upgrade,
 * and a DOWNLOAD_SUCCESS report must have reached the collector. The zip is written before the
 * collector starts because its path is a start argument.
 */
package com.calvodex.apminsight.agent.autoupgrade;

import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import com.calvodex.apminsight.agent.testsupport.CollectorStandIn;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The collector announces an update: the agent of a -javaagent JVM downloads the stand-in's zip,
 * checks it and stages it, and when the JVM exits the new files replace the old ones, which are
 * kept in a backup folder.
 */
class AgentUpgradeIT {

    @Test
    void anAnnouncedUpdateIsStagedAndAppliedWhenTheJvmExits() throws Exception {
        // Scratch folder for the zip and the application's output, kept outside the agent home so
        // that listing the home later finds only what the agent left there.
        Path work = Files.createTempDirectory("upgrade-it");
        // Random bytes do not compress, so the zip has the 4 MB the agent wants.
        byte[] newJar = new byte[(int) (4.2 * 1024 * 1024)];
        // A fixed seed gives the same jar bytes on every run, so a failure reproduces; 4.2 * 1024
        // * 1024 = 4404403.2, which the int cast truncates to 4404403 bytes.
        new Random(7).nextBytes(newJar);
        Path zip = work.resolve("update.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // The jar entry uses the upgrader's own file-name constant, and its bytes are compared
            // one for one with the installed jar at the end.
            out.putNextEntry(new ZipEntry(AgentUpgrader.AGENT_FILE_NAME));
            out.write(newJar);
            out.putNextEntry(new ZipEntry("apminsight.conf"));
            // The new conf leaves application.name blank; the later check expects test-app there,
            // which shows the user's value is carried into the new file instead of the zip's empty
            // one.
            out.write("# conf of the new version\napplication.name=\nnew.setting=true\n".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry(AgentUpgrader.AGENT_README_FILE_NAME));
            out.write("new readme".getBytes(StandardCharsets.UTF_8));
        }
        // The collector stays open until every check has run, because the downloadupdate reports
        // are read from it last.
        try (CollectorStandIn collector = CollectorStandIn.start("--update-zip", zip.toString())) {
            Map<String, String> conf = AgentTestSupport.defaultConf(collector.url());
            conf.put("data.retention", "true");
            Path home = AgentTestSupport.writeHome(conf);
            Path oldJar = Paths.get(System.getProperty("agent.jar"));
            // The agent runs from a copy inside the home, so the upgrade replaces that copy, and
            // the build's jar stays untouched as the reference for the backup comparison.
            Files.copy(oldJar, home.resolve(AgentUpgrader.AGENT_FILE_NAME));
            // The queued reply carries agent_update_available, which is what starts the download.
            collector.placeNext("{\"agent_update_available\":true}");

            File output = work.resolve("app.log").toFile();
            // Stderr is merged into the same file as stdout, so the single log string used in
            // failure messages holds everything the application printed.
            Process app = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-javaagent:" + home.resolve(AgentUpgrader.AGENT_FILE_NAME),
                    "-Dapminsight.cloud.metadata.host=127.0.0.1:9",
                    "-cp", Paths.get(testapp.UpgradeApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                    "testapp.UpgradeApp")
                    .redirectErrorStream(true).redirectOutput(output).start();
            // The staged files are only applied while the JVM exits, so the checks must wait for
            // the process to end; 180 seconds bounds download, staging and exit work.
            assertTrue(app.waitFor(180, TimeUnit.SECONDS), "the application did not end");
            // The home path is appended so a failing assertion names the folder to inspect.
            String log = Files.readString(output.toPath()) + "\nagent home: " + home;
            assertEquals(0, app.exitValue(), log);

            Path backup;
            String agentLog;
            try (Stream<Path> files = Files.list(home)) {
                // Splits the home's entries into .log files and the rest; the backup is the first
                // non-log entry with the apminsight_javaagent_ prefix, and the first .log file is
                // read as the agent log.
                Map<Boolean, java.util.List<Path>> split = files.collect(Collectors.partitioningBy(p -> p.toString().endsWith(".log")));
                backup = split.get(false).stream().filter(p -> p.getFileName().toString().startsWith("apminsight_javaagent_")).findFirst()
                        .orElseThrow(() -> new AssertionError("no backup folder: " + log));
                agentLog = Files.readString(split.get(true).get(0));
            }
            // Files.mismatch returns -1 only for identical content, so the backed-up jar must
            // equal the original byte for byte.
            assertEquals(-1, Files.mismatch(oldJar, backup.resolve(AgentUpgrader.AGENT_FILE_NAME)), log);
            // The backup conf must be the pre-upgrade one, recognised by the apm.host value that
            // defaultConf wrote from the collector URL.
            assertTrue(Files.readString(backup.resolve("apminsight.conf")).contains("apm.host=" + collector.url()), log);
            assertArrayEquals(newJar, Files.readAllBytes(home.resolve(AgentUpgrader.AGENT_FILE_NAME)), log);
            // The new conf keeps the user's values.
            String newConf = Files.readString(home.resolve("apminsight.conf"));
            assertTrue(newConf.contains("# conf of the new version") && newConf.contains("new.setting=true") && newConf.contains("application.name=test-app"), newConf);
            assertEquals("new readme", Files.readString(home.resolve(AgentUpgrader.AGENT_README_FILE_NAME)));
            // The staging folder and the update file are removed once the install has finished.
            assertFalse(Files.exists(home.resolve(AgentUpgraderService.UPDATE_PROCESS_TEMP_DIR_NAME)), log);
            assertFalse(Files.exists(home.resolve(AgentUpgraderService.UPDATE_FILE_NAME)), log);
            // The agent still logs while it applies the update at exit.
            assertTrue(agentLog.contains("Agent successfully upgraded"), agentLog);
            // Passes when any downloadupdate request body carries status-code DOWNLOAD_SUCCESS.
            assertTrue(collector.requests("downloadupdate").stream()
                    .anyMatch(r -> "DOWNLOAD_SUCCESS".equals(((Map<?, ?>) r.get("body")).get("status-code"))), log);
        }
    }
}
