/*
 * Starts the agent once in this JVM against a CollectorStandIn whose update zip holds only a 1 KB
 * jar entry, then checks two failure paths. Asking for that download must produce an
 * ERROR_OCCURRED report and no staging folder. Running AgentUpgrader on a staged folder that lacks
 * the jar must restore the old jar and conf. Both tests look for their report through
 * errorReported, so the collector is shared static state that is closed only after all tests.
 */
package com.calvodex.apminsight.agent.autoupgrade;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import com.calvodex.apminsight.agent.testsupport.CollectorStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the agent update rests on, in-process: a download below 4 MB is refused, and an
 * install that fails puts the old files back where they were. The update that succeeds is
 * AgentUpgradeIT.
 */
class AgentUpgradeTest {

    /**
     * Shared by both tests; errorReported reads the requests it recorded.
     */
    private static CollectorStandIn collector;
    /**
     * Agent home created by startAgent; the rejection test checks that no staging folder appears
     * in it.
     */
    private static Path home;

    @BeforeAll
    static void startAgent() throws Exception {
        // 1024 zero bytes compress to a zip far smaller than 4 MB, so the download is refused.
        Path zip = Files.createTempFile("small-update", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(AgentUpgrader.AGENT_FILE_NAME));
            out.write(new byte[1024]);
        }
        collector = CollectorStandIn.start("--update-zip", zip.toString());
        Map<String, String> conf = AgentTestSupport.defaultConf(collector.url());
        conf.put("data.retention", "true");
        home = AgentTestSupport.startAgent(conf);
        AgentTestSupport.registerAfterLicenceRefusal("upgrade-test");
    }

    @AfterAll
    static void stopCollector() {
        collector.close();
    }

    /**
     * True when any recorded downloadupdate body has status-code ERROR_OCCURRED and a
     * status-message that starts with the given text; matching only the start lets detail follow
     * it.
     */
    private static boolean errorReported(String message) throws Exception {
        for (Map<String, Object> request : collector.requests("downloadupdate")) {
            Map<?, ?> body = (Map<?, ?>) request.get("body");
            if ("ERROR_OCCURRED".equals(body.get("status-code")) && String.valueOf(body.get("status-message")).startsWith(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void anUpdateBelowFourMegabytesIsNotStaged() throws Exception {
        collector.placeNext("{\"agent_update_available\":true}");
        // Any data send receives the queued reply, whose update flag starts the download.
        JavaAgent.getInstance().getAgentService().sendDataToServer(ContextInfoManager.getInstance().getDefaultContextInfo(), "data", Collections.emptyMap());
        // The download and its report happen asynchronously, so the report is polled for up to 20
        // seconds.
        assertTrue(AgentTestSupport.await(20000, () -> errorReported("Javaagent download failed")), "no download error reported");
        assertFalse(Files.exists(home.resolve(AgentUpgraderService.UPDATE_PROCESS_TEMP_DIR_NAME)));
    }

    @Test
    void aFailedInstallPutsTheOldJarBackInItsOwnFolder() throws Exception {
        Path agentHome = Files.createTempDirectory("upgrade-home");
        Path jarDir = Files.createTempDirectory("upgrade-jar");
        // The staged update sits in agentHome/temp, while the jar lives in a separate folder, so
        // the test can tell that the restore puts the jar back in jarDir and not in the home.
        Path staged = Files.createDirectory(agentHome.resolve("temp"));
        Files.write(agentHome.resolve("apminsight.conf"), "old=conf\n".getBytes(StandardCharsets.UTF_8));
        Files.write(jarDir.resolve(AgentUpgrader.AGENT_FILE_NAME), "old jar".getBytes(StandardCharsets.UTF_8));
        // The staged update lacks the agent jar, so installing it fails after the backup.
        Files.write(staged.resolve("apminsight.conf"), "new=conf\n".getBytes(StandardCharsets.UTF_8));

        // Runs the install synchronously: it backs up the home conf and the jar, fails on the
        // missing staged jar, and must return each file to the folder it came from.
        new AgentUpgrader(agentHome.toFile(), staged.toFile(), jarDir.toFile(), JavaAgent.logger).execute();

        assertEquals("old jar", new String(Files.readAllBytes(jarDir.resolve(AgentUpgrader.AGENT_FILE_NAME)), StandardCharsets.UTF_8));
        // The restored jar must not land in the home beside the conf.
        assertFalse(Files.exists(agentHome.resolve(AgentUpgrader.AGENT_FILE_NAME)));
        assertEquals("old=conf\n", new String(Files.readAllBytes(agentHome.resolve("apminsight.conf")), StandardCharsets.UTF_8));
        // The failure is still reported to the collector, asynchronously, so the report is polled
        // for up to 10 seconds.
        assertTrue(AgentTestSupport.await(10000, () -> errorReported("unable to install new agent files")));
    }
}
