package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The skip and naming rules of the conf files, applied to requests of a Spring MVC app whose names
 * carry the method ("GET - /path"), and to background jobs.
 */
class SequenceNamingRulesTest {

    @Test
    void skipDropAndMergeRulesApplyToTheRequestName() throws Exception {
        Map<String, String> conf = AgentTestSupport.defaultConf(AgentTestSupport.closedPortHost());
        conf.put("webtransaction.naming.use.methodname", "true");
        conf.put("transaction.skip.listening", "css, /assets/*");
        Path home = AgentTestSupport.writeHome(conf);
        Files.writeString(home.resolve("transaction_drop_patterns.conf"), "GET - /internal/.*\nPOST - .*\njdbc-job\n");
        Files.writeString(home.resolve("transaction_merge_patterns.conf"), "# merged\nGET - /orders/.*=GET - /orders\n");
        AgentTestSupport.startAgent(home, null);
        AgentTestSupport.registerDefaultContext("rules-test");
        int port = testapp.SpringMvcApp.start();

        // Unmapped URLs answer 404 but still pass through doDispatch.
        for (String path : new String[]{"/static/site.CSS", "/assets/img/logo.png", "/internal/jobs", "/orders/12/items"}) {
            assertEquals(404, AgentTestSupport.httpGet(port, path));
        }
        SequenceHeader orders = AgentTestSupport.nextSequence(5000);
        assertEquals("web/GET - /orders/{n}/items", orders.getRootTracker().getSequenceNameSpace());
        orders.normalizeSequenceData();
        assertEquals("web/GET - /orders", orders.getRootTracker().getSequenceNameSpace());
        assertEquals("GET - /orders/12/items", orders.getRootTracker().getUnnormalizedSeqName());
        assertNull(AgentTestSupport.nextSequence(1500));

        // A dropped transaction leaves its thread free for the next one.
        testapp.JdbcJob.run();
        testapp.AnnotatedJob.run();
        assertEquals("background/annotated-job", AgentTestSupport.nextSequence(5000).getRootTracker().getSequenceNameSpace());
        assertNull(AgentTestSupport.nextSequence(1500));
    }
}
