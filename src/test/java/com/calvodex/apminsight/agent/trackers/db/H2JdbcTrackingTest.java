/*
 * Runs the JDBC job on an in-memory H2 database with the agent attached, then checks the tracker
 * tree and each statement tracker's details. The class starts the agent and registers a context
 * once, and both tests share them. The first test reads the recorded sequence from
 * AgentTestSupport. The second builds AbstractDBTracker instances directly through an anonymous
 * subclass, with no agent traffic, to check how SQL is standardized and which operation is chosen.
 * Postgres tests reuse moreData.
 */
package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutPropertiesPoolService;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.testsupport.AgentTestSupport;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class H2JdbcTrackingTest {

    @BeforeAll
    static void startAgent() throws Exception {
        // @BeforeAll runs once per class, so the agent and the "h2-test" default context stay in
        // place for every test here.
        AgentTestSupport.startAgent(AgentTestSupport.defaultConf(AgentTestSupport.closedPortHost()));
        AgentTestSupport.registerDefaultContext("h2-test");
    }

    /** Each child's trace details but a slow statement's stack trace, in order. */
    static List<String> moreData(SequenceHeader header) {
        List<String> data = new ArrayList<>();
        // Only direct children of the root are visited: it starts at the root's first child and
        // follows sibling links until null.
        for (AbstractTracker t = ((AbstractTracker) header.getRootTracker()).child; t != null; t = t.sibling) {
            // A LinkedHashMap keeps entries in insertion order, so toString gives a stable string
            // to compare.
            Map<String, Object> more = t.getMoreData(new LinkedHashMap<>());
            // The stack trace depends on the call site, so dropping it keeps the comparison
            // independent of frames.
            more.remove("stacktrace");
            data.add(more.toString());
        }
        return data;
    }

    @Test
    void statementsInsideATransactionBecomeJdbcTrackers() throws Exception {
        testapp.JdbcJob.run();
        // Waits for the job's finished sequence, with 10000 as the bound on the wait.
        SequenceHeader header = AgentTestSupport.nextSequence(10000);
        assertEquals("BackgroundSeqRootTracker JdbcJob.run [APP CODE]\n"
                + "  StatementTracker JDBC - CREATE [JDBC]\n"
                + "  StatementTracker JDBC - INSERT [JDBC]\n"
                + "  StatementTracker JDBC - INSERT [JDBC]\n"
                + "  StatementTracker JDBC - UPDATE [JDBC]\n"
                + "  StatementTracker JDBC - SELECT [JDBC]\n"
                + "  StatementTracker JDBC - SELECT Error: JdbcSQLSyntaxErrorException [JDBC]\n", AgentTestSupport.tree(header));
        // Prepared SQL comes from prepareStatement (H2's statements do not give it back); literals
        // are parametrized by default.
        assertEquals(List.of("{query=create local temporary table item(id int primary key, name varchar(?)), database=JOB}",
                "{query=insert into item values (?, ?), rows_count=1, database=JOB}",
                "{query=insert into item values (?, ?), database=JOB}",
                "{query=update item set name = ? where id = ?; delete from item where id = ?, batch_count=2, database=JOB}",
                "{query=select name from item where id < ?, database=JOB}",
                "{query=select * from missing_table, database=JOB}"), moreData(header));
    }

    @Test
    void literalsBecomeMarkersAndTheFirstKeywordIsTheOperation() {
        // Each quoted literal becomes one "?". The doubled quote in 'it''s' and the backslash in
        // 'x\'y' stay inside their literals. In -4.5e3 only the number is replaced, so the sign
        // stays. $1 and :2 are kept as placeholders, and x.5 is kept as part of a name.
        AbstractDBTracker t = tracker("/* hint */ select * from t1 where a = 'it''s' and b = 'x\\'y' and c = -4.5e3 and d = $1 and e = :2 and f = x.5");
        assertEquals("/* hint */ select * from t1 where a = ? and b = ? and c = -? and d = $1 and e = :2 and f = x.5", t.queries[0]);
        assertEquals("SELECT", t.getOperation());
        // The leading "{? =" of a call escape is skipped, so the first keyword found is "call".
        assertEquals("CALL", tracker("{? = call next_id(?)}").getOperation());
        assertEquals("UPDATE", tracker("-- nightly\n  update t set a = 1").getOperation());
        // A varargs call with a null cast passes an array holding one null. With no keyword found,
        // the operation falls back to the pointcut's method name, executeBatch, in upper case.
        assertEquals("EXECUTEBATCH", tracker((String) null).getOperation());
        assertEquals("EXECUTEBATCH", tracker("-- comment only").getOperation());
    }

    private static AbstractDBTracker tracker(String... sql) {
        // The instance initializer sets queries and then standardizes them, so t.queries[0] holds
        // the rewritten SQL once construction ends.
        return new AbstractDBTracker(PointcutPropertiesPoolService.getOrCreateDBPointcutProperties("x/Stmt", "executeBatch", Component.JDBC), null, null) {
            {
                queries = sql;
                standardizeQueries();
            }
        };
    }
}
