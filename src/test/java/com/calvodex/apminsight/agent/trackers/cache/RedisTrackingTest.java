/*
 * Starts the agent with an unreachable collector, registers the default context and starts one
 * jedis-mock server on a free port for the whole class. Each test runs RedisJob, takes the one
 * finished sequence straight from the queue (no sequence processor runs here) and compares its
 * tracker tree with the expected text.
 */
package com.calvodex.apminsight.agent.trackers.cache;

import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.github.fppt.jedismock.RedisServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.exceptions.JedisConnectionException;

import java.net.ServerSocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Jedis 5 against jedis-mock, an in-process server speaking the Redis protocol on loopback. */
class RedisTrackingTest {

    private static RedisServer server;

    @BeforeAll
    static void start() throws Exception {
        AgentTestSupport.startAgent(AgentTestSupport.defaultConf(AgentTestSupport.closedPortHost()));
        AgentTestSupport.registerDefaultContext("redis-test");
        // getBindPort gives the port used both for the call and for the expected host suffix.
        server = RedisServer.newRedisServer().start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void jedisCallsAndAPipelineBecomeRedisTrackersWithHostAndPort() throws Exception {
        testapp.RedisJob.run("127.0.0.1", server.getBindPort());
        SequenceHeader header = AgentTestSupport.nextSequence(10000);
        // Every Redis tracker line ends with this host:port suffix and the REDIS component.
        String at = " - 127.0.0.1:" + server.getBindPort() + " [REDIS]\n";
        // Queued pipeline commands are traced where Jedis sends them (Connection.sendCommand),
        // named after the command, with no key.
        assertEquals("BackgroundSeqRootTracker RedisJob.run [APP CODE]\n"
                + "  CachedFrameworkTracker REDIS - SET - session_1234567" + at
                + "  CachedFrameworkTracker REDIS - GET - session_1234567" + at
                + "  CachedFrameworkTracker REDIS - MGET - session_1234567 & 2 others" + at
                + "  CachedFrameworkTracker REDIS - SET - " + at
                + "  CachedFrameworkTracker REDIS - GET - " + at
                + "  CachedFrameworkTracker REDIS - PIPELINE SYNC - " + at, AgentTestSupport.tree(header));
        // A trailing run of six or more digits is a variable part of the key.
        AbstractTracker set = ((AbstractTracker) header.getRootTracker()).child;
        // session_1234567 ends in seven digits, so the normalized signature replaces them with *.
        assertEquals("REDIS - SET - session_*", set.getNormalizedSignature());
    }

    @Test
    void aRefusedConnectionIsAnErroneousTrackerWithTheAddress() throws Exception {
        // A port is bound and its socket closed at once, so that nothing listens on it and the
        // connect is refused.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // The job throws, yet its sequence still finishes, holding a single tracker for the first
        // SET, which carries the address and the exception's simple name.
        assertThrows(JedisConnectionException.class, () -> testapp.RedisJob.run("127.0.0.1", closed));
        assertEquals("BackgroundSeqRootTracker RedisJob.run [APP CODE]\n"
                + "  CachedFrameworkTracker REDIS - SET - session_1234567 - 127.0.0.1:" + closed + " Error: JedisConnectionException [REDIS]\n",
                AgentTestSupport.tree(AgentTestSupport.nextSequence(10000)));
    }
}
