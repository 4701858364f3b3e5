/*
 * Weaves testapp.ContractSubject by hand, outside the agent's transformer. Each method the class
 * scan marks instrumentable is registered with TrackerService under PROBE, MethodWeaver rewrites
 * the bytes with the returned ids, and a child class loader defines the result. PROBE records what
 * getTracker receives into entries and what each quit receives into exits, and failIn makes either
 * step throw. Tests call methods reflectively through call and check the recorded values; reset
 * clears this static state after each test, so indexes such as entries.get(0) refer to the current
 * test's calls.
 */
package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import com.calvodex.apminsight.agent.tracing.TrackerService;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.background.BackgroundSeqRootTracker;
import com.calvodex.org.objectweb.asm.ClassReader;
import com.calvodex.org.objectweb.asm.ClassWriter;
import com.calvodex.org.objectweb.asm.Opcodes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * What woven code and the agent exchange: a method of testapp.ContractSubject is woven as the
 * transformer weaves it, for a definition that records what its tracker is given.
 */
class EntryExitContractTest {

    /**
     * Slash form of the class name, used as the resource path and, with dots, as the binary name
     * passed to defineClass.
     */
    static final String SUBJECT = "testapp/ContractSubject";
    static final List<Object[]> entries = new ArrayList<>();
    static final List<Object[]> exits = new ArrayList<>();
    /**
     * Null, "getTracker" or "quit": chooses where PROBE throws its simulated agent fault.
     */
    static String failIn;
    static Class<?> subject;
    static Object instance;

    static final TracingInterceptorDefinition PROBE = new TracingInterceptorDefinition("probe", null, null, null) {
        @Override
        public Tracker getTracker(String clz, String method, Object thiz, Object[] args) {
            // Throwing before anything is recorded leaves both lists empty, which the agent-fault
            // test relies on to show that no quit followed.
            if ("getTracker".equals(failIn)) {
                throw new IllegalStateException("agent fault");
            }
            entries.add(new Object[]{clz, method, thiz, args});
            // A real background root tracker is returned, so super.quit still runs the agent's own
            // exit path after the recording.
            return new BackgroundSeqRootTracker(new BasicPointcutProperties(clz, method), thiz, args) {
                @Override
                public void quit(int opcode, Object rv) {
                    // Recorded before the optional fault, so exits can be counted even when quit
                    // throws.
                    exits.add(new Object[]{opcode, rv});
                    if ("quit".equals(failIn)) {
                        throw new IllegalStateException("agent fault");
                    }
                    super.quit(opcode, rv);
                }

                @Override
                public void quit(Throwable th) {
                    // Throwable exits are stored as a one-element array, which is how
                    // lastExit()[0] finds the exception.
                    exits.add(new Object[]{th});
                    if ("quit".equals(failIn)) {
                        throw new IllegalStateException("agent fault");
                    }
                    super.quit(th);
                }
            };
        }
    };

    @BeforeAll
    static void weave() throws Exception {
        AgentTestSupport.startAgent(AgentTestSupport.defaultConf(AgentTestSupport.closedPortHost()));
        AgentTestSupport.registerDefaultContext("contract-test");
        byte[] original;
        // Reads the unwoven class file from the test class path; the copy the normal loader would
        // define is never used.
        try (InputStream in = EntryExitContractTest.class.getClassLoader().getResourceAsStream(SUBJECT + ".class")) {
            original = in.readAllBytes();
        }
        ClassReader cr = new ClassReader(original);
        Map<String, Integer> ids = new HashMap<>();
        // The key is the name plus the descriptor, which keeps overloads apart, matching how
        // MethodWeaver looks the ids up.
        for (ClassScan.MethodEntry m : ClassScan.scan(cr).methods) {
            if (m.isInstrumentable()) {
                ids.put(m.name + m.desc, TrackerService.registerMethod(SUBJECT, m.name, m.desc, Collections.singletonList(PROBE)));
            }
        }
        // COMPUTE_FRAMES makes ASM rebuild stack map frames for the changed code, and SKIP_FRAMES
        // drops the old frames, which no longer match.
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_FRAMES);
        cr.accept(new MethodWeaver(cw, SUBJECT, ids), ClassReader.SKIP_FRAMES);
        byte[] woven = cw.toByteArray();
        // defineClass is called directly, so this loader holds its own woven class under the same
        // name, apart from the parent's unwoven one.
        subject = new ClassLoader(EntryExitContractTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(SUBJECT.replace('/', '.'), woven, 0, woven.length);
            }
        }.define();
        // One shared instance, so name() can check that the woven entry passes it as the this
        // value.
        instance = subject.getConstructor().newInstance();
    }

    @AfterEach
    void reset() {
        failIn = null;
        entries.clear();
        exits.clear();
    }

    /**
     * Takes the first public method with that name whatever its parameters, so subject method
     * names must be unique; InvocationTargetException is unwrapped so tests see the method's own
     * exception.
     */
    static Object call(String name, Object... args) throws Throwable {
        for (Method m : subject.getMethods()) {
            if (m.getName().equals(name)) {
                try {
                    return m.invoke(instance, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object[] lastExit() {
        return exits.get(exits.size() - 1);
    }

    @Test
    void entryGetsThisAndBoxedArgsAndExitGetsTheBoxedReturnValue() throws Throwable {
        assertEquals(5, call("sum", 2, 3L));
        Object[] entry = entries.get(0);
        assertEquals(SUBJECT, entry[0]);
        assertEquals("sum", entry[1]);
        // The null this shows no receiver is passed for sum, even though call supplies the
        // instance, as for a static method.
        assertNull(entry[2]);
        assertArrayEquals(new Object[]{2, 3L}, (Object[]) entry[3]);
        // Exit gets the return opcode of the path taken and the boxed value: IRETURN with 5 here.
        assertArrayEquals(new Object[]{Opcodes.IRETURN, 5}, lastExit());

        assertEquals("subject", call("name"));
        assertSame(instance, entries.get(1)[2]);
        assertEquals(0, ((Object[]) entries.get(1)[3]).length);
        assertArrayEquals(new Object[]{Opcodes.ARETURN, "subject"}, lastExit());

        call("twice", 21L);
        assertArrayEquals(new Object[]{Opcodes.LRETURN, 42L}, lastExit());
        call("half", 3.0);
        assertArrayEquals(new Object[]{Opcodes.DRETURN, 1.5}, lastExit());
        call("ratio");
        assertArrayEquals(new Object[]{Opcodes.FRETURN, 1.5f}, lastExit());
        call("negate", true);
        // boolean and char also leave through IRETURN, yet arrive as Boolean and Character, so
        // boxing follows the declared return type, not the opcode.
        assertArrayEquals(new Object[]{Opcodes.IRETURN, false}, lastExit());
        call("letter");
        assertArrayEquals(new Object[]{Opcodes.IRETURN, 'x'}, lastExit());
        call("nothing");
        // A void return pairs RETURN with a null value.
        assertArrayEquals(new Object[]{Opcodes.RETURN, null}, lastExit());
        // an exception the method catches itself goes to its own handler, not the agent's
        assertEquals("recovered", call("recover"));
        assertArrayEquals(new Object[]{Opcodes.ARETURN, "recovered"}, lastExit());
        // Nine calls and nine exits: the exception recover catches itself added no Throwable exit
        // of its own.
        assertEquals(9, exits.size());
    }

    @Test
    void applicationExceptionIsRethrownUnchangedAfterQuit() {
        Exception thrown = new java.io.IOException("application fault");
        // assertSame proves the very exception object is rethrown, not a wrapper.
        assertSame(thrown, assertThrows(Exception.class, () -> call("fail", thrown)));
        assertEquals(1, exits.size());
        assertSame(thrown, lastExit()[0]);
    }

    @Test
    void agentErrorsNeverReachTheApplication() throws Throwable {
        failIn = "getTracker";
        // getTracker throws, yet sum still returns its value and no quit is recorded, because
        // there is no tracker to quit.
        assertEquals(5, call("sum", 2, 3L));
        assertTrue(exits.isEmpty());

        failIn = "quit";
        assertEquals(42L, call("twice", 21L));
        Exception thrown = new IllegalArgumentException("application fault");
        assertSame(thrown, assertThrows(Exception.class, () -> call("fail", thrown)));
        // Both quits were recorded and then threw, yet the return value and the application
        // exception still came through unchanged.
        assertEquals(2, exits.size());

        // the dropped trackers leave no transaction open on the thread
        assertFalse(SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction());
    }
}
