/*
 * Sets apminsight_noinstrument before the agent starts, then installs a retransform-capable
 * transformer through ByteBuddyAgent that keeps the bytes it is handed for testapp and H2 JDBC
 * classes. Running testapp.AnnotatedJob loads both the job and JdbcStatement. Each captured class
 * file must equal the one on the class path, no sequence may come out, and the bootstrap loader
 * must not know AgentBridge.
 */
package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.*;

/** -Dapminsight_noinstrument=true: the agent starts, and every class is defined as its class file says. */
class NoInstrumentTest {

    @BeforeAll
    static void start() throws Exception {
        // Set before startAgent so the agent starts with the switch already in place.
        System.setProperty("apminsight_noinstrument", "true");
        AgentTestSupport.startAgent(AgentTestSupport.defaultConf(AgentTestSupport.closedPortHost()));
        AgentTestSupport.registerDefaultContext("noinstrument-test");
    }

    @Test
    void annotatedAndLibraryCodeRunsUnchanged() throws Exception {
        Map<String, byte[]> defined = new ConcurrentHashMap<>();
        // Registered last and able to retransform, so it sees the bytes the agent's transformer would give.
        ClassFileTransformer capture = new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
                if (name != null && (name.startsWith("testapp/") || name.startsWith("org/h2/jdbc/"))) {
                    defined.put(name, bytes);
                }
                // Returning null leaves the class bytes as they are; this transformer only
                // observes.
                return null;
            }
        };
        ByteBuddyAgent.install().addTransformer(capture, true);

        testapp.AnnotatedJob.run();

        assertTrue(defined.containsKey("testapp/AnnotatedJob"));
        assertTrue(defined.containsKey("org/h2/jdbc/JdbcStatement"));
        for (Map.Entry<String, byte[]> e : defined.entrySet()) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(e.getKey() + ".class")) {
                // The class name is passed as the assertion message, so a mismatch names the
                // class.
                assertArrayEquals(in.readAllBytes(), e.getValue(), e.getKey());
            }
        }
        assertNull(AgentTestSupport.nextSequence(1000));
        // A null loader asks the bootstrap loader, and false avoids initializing the class if it
        // were found.
        assertThrows(ClassNotFoundException.class, () -> Class.forName("com.calvodex.apminsight.agent.bootstrap.AgentBridge", false, null));
    }
}
