/*
 * Drives the legacy and sync MongoDB drivers through MongoJob against an in-process server, then
 * checks each tracker's signature and recorded query. The server is bound before the tests run and
 * shut down after all of them. Its bound port is shared through a static field. Each test reads
 * the next finished sequence and walks the root's direct children in order.
 */
package com.calvodex.apminsight.agent.trackers.mongodb;

import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The 4.11 legacy and sync drivers against mongo-java-server, an in-process server speaking the
 * MongoDB wire protocol on loopback. Neither API gives the trackers a server address in 4.x.
 */
class MongoDBTrackingTest {

    private static MongoServer server;
    private static InetSocketAddress address;

    @BeforeAll
    static void start() throws Exception {
        AgentTestSupport.startAgent(AgentTestSupport.defaultConf(AgentTestSupport.closedPortHost()));
        AgentTestSupport.registerDefaultContext("mongo-test");
        // MemoryBackend keeps data in memory only, and bind() returns the address actually bound.
        // Its port is what both jobs connect to.
        server = new MongoServer(new MemoryBackend());
        address = server.bind();
    }

    @AfterAll
    static void stop() {
        // shutdownNow stops the server once all tests have run. Without it, the bound socket would
        // stay open for the rest of the test run.
        server.shutdownNow();
    }

    /** Each child's normalized signature and query, in order. */
    private static List<String> operations(SequenceHeader header) {
        List<String> operations = new ArrayList<>();
        for (AbstractTracker t = ((AbstractTracker) header.getRootTracker()).child; t != null; t = t.sibling) {
            // The "query" entry is joined to the signature. If a tracker has no query, string
            // concatenation prints "null", which none of the expected values contain.
            operations.add(t.getNormalizedSignature() + " " + t.getMoreData(new LinkedHashMap<>()).get("query"));
        }
        return operations;
    }

    @Test
    void legacyDbCollectionCallsBecomeMongoTrackers() throws Exception {
        // Passes the host and port separately, as the legacy client takes a ServerAddress.
        testapp.MongoJob.legacy("127.0.0.1", address.getPort());
        SequenceHeader header = AgentTestSupport.nextSequence(10000);
        assertEquals("BackgroundSeqRootTracker MongoJob.legacy [APP CODE]\n"
                + "  MongoDBTracker MONGODB - INSERT [MONGODB]\n"
                + "  MongoDBTracker MONGODB - FIND [MONGODB]\n"
                + "  MongoDBTracker MONGODB - FIND [MONGODB]\n"
                + "  MongoDBTracker MONGODB - UPDATE [MONGODB]\n"
                + "  MongoDBTracker MONGODB - REMOVE [MONGODB]\n", AgentTestSupport.tree(header));
        // An update shows its change, not its query; a find without a query shows none.
        assertEquals(List.of("MONGODB - INSERT - shop.items shop.items.insert([{\"name\": \"a\"}])",
                "MONGODB - FIND - shop.items shop.items.find({\"name\": \"a\"})",
                "MONGODB - FIND - shop.items shop.items.find()",
                "MONGODB - UPDATE - shop.items shop.items.update({\"$set\": {\"qty\": 2}})",
                "MONGODB - REMOVE - shop.items shop.items.remove({\"name\": \"a\"})"), operations(header));
    }

    @Test
    void mongoCollectionCallsBecomeMongoTrackers() throws Exception {
        // The sync client takes a connection string instead, built from the same bound port.
        testapp.MongoJob.modern("mongodb://127.0.0.1:" + address.getPort());
        SequenceHeader header = AgentTestSupport.nextSequence(10000);
        assertEquals("BackgroundSeqRootTracker MongoJob.modern [APP CODE]\n"
                + "  MongoDB4xTracker MONGODB - INSERTONE [MONGODB]\n"
                + "  MongoDB4xTracker MONGODB - FIND [MONGODB]\n"
                + "  MongoDB4xTracker MONGODB - UPDATEONE [MONGODB]\n"
                + "  MongoDB4xTracker MONGODB - DELETEONE [MONGODB]\n", AgentTestSupport.tree(header));
        // Inserts carry documents, not a filter.
        assertEquals(List.of("MONGODB - INSERTONE - shop.items shop.items.insertOne()",
                "MONGODB - FIND - shop.items shop.items.find(Filter{fieldName='name', value=b})",
                "MONGODB - UPDATEONE - shop.items shop.items.updateOne(Filter{fieldName='name', value=b})",
                "MONGODB - DELETEONE - shop.items shop.items.deleteOne(Filter{fieldName='name', value=b})"), operations(header));
    }
}
